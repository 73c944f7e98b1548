/*
 * Shows a full-screen, landscape slideshow of the asset images image_1.jpg to image_N.jpg through
 * the inner MyImageSwitcher, and remembers the shown index in shared preferences between launches.
 * A swipe or a D-pad key moves between images, and on the image numbered nFocusIndex a tap inside
 * the left/top/right/bottom rectangle starts or pauses the bundled music. The options menu opens a
 * seek-bar dialog that jumps to an image, or a filename dialog whose Save button shows a progress
 * dialog and starts a worker thread through run(). That thread writes a zip of every image, the
 * music and the area numbers, plus a copy of the icon, to external storage. The field current, the
 * player and the area fields are shared by the activity and the inner class.
 */
package com.evbeza.digital.atomic1;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.ViewSwitcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class main extends Activity implements SeekBar.OnSeekBarChangeListener,Runnable,ViewSwitcher.ViewFactory {
	
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
	 */
	private static final int SEEK_DLG = 1;
	private static final int SAVE_DLG = 2;
	private static final int PROGRESS_DLG = 3;
	/**
	 * Menu item ids live in a separate id space from the dialog ids, so sharing the value 2 with
	 * SAVE_DLG does not clash.
	 */
	private static final int NAVIGATION = 2;
	private static final int SAVE = 3;
	private MyImageSwitcher mImageSwitcher;
	/**
	 * Zero-based index of the shown image; -1 means nothing is shown yet, so the first
	 * setSelection call always loads an image.
	 */
	public int current = -1;
	private MediaPlayer player;
	/**
	 * Screen size with width always the longer side, used to scale touches into the 480x320 frame
	 * of the music area.
	 */
	public float screen_width;
	public float screen_height;

	private	ProgressDialog	mProgressDlg;
	private	Dialog			mSeekDlg;
	private SeekBar			mSeekBar;
	private EditText editText;
	private SharedPreferences settings;
	private String PREFS_NAME;
	/**
	 * One-based number of the image on which the music area responds; it is also the first value
	 * written to pos.ini.
	 */
	int nFocusIndex = 1;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        PREFS_NAME = getString(R.string.app_name);
        settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Defaults to 0, so a first launch opens the first image.
        int nCurrent = settings.getInt("current", 0);   
        
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screen_width = dm.widthPixels;
        screen_height = dm.heightPixels;
        if( screen_width < screen_height )
        {
        	float temp = screen_height;
        	screen_height = screen_width;
        	screen_width = temp;
        }
        mImageSwitcher = new MyImageSwitcher(this);
        setContentView(mImageSwitcher);
        mImageSwitcher.setFocusable(true);
        // The factory must be set before setSelection, because setImageDrawable draws into the
        // views that makeView supplies.
        mImageSwitcher.setFactory(this);
        if( nCurrent != -1 )
        {
        	mImageSwitcher.setSelection(nCurrent, 0);
        }
    }
	/**
	 * Called by the ImageSwitcher to build the views it alternates between; the black background
	 * fills the bars FIT_CENTER leaves around an image.
	 */
	public View makeView() {
        ImageView i = new ImageView(this);
        i.setBackgroundColor(Color.BLACK);
        i.setScaleType(ImageView.ScaleType.FIT_CENTER);
        i.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        return i;
    }
	
	public class MyImageSwitcher extends ImageSwitcher {
		 private Context mContext;		 
		private BitmapDrawable bmp; 
		float old_x;
		float old_y;
		long old_time;
		public int nCount;
		
 	
 		/**
 		 * Counts the assets whose names start with "image_"; the count then serves as the highest
 		 * image number, so the files are expected to be numbered 1 to nCount. If listing fails,
 		 * nCount stays 0.
 		 */
 		public MyImageSwitcher(Context c) {
 			super(c);
 			old_time = 0;
 			mContext = c;
 			nCount = 0;
 			try {
 				String[] files = getAssets().list("");
 				for (int i = 0; i < files.length; i++) {
                    if (files[i].startsWith("image_"))
                    {
                    	nCount++;
                    }
                }
 			} catch (IOException e) {  
			}
 		}
	 
	 public int getCount()
	 {
		 return nCount;
	 }
	 /**
	  * Reloads the drawable only when the position actually changes.
	  */
	 public void setSelection(int pos,int nMoved)
	 {
		 if( pos != current )
		 {
			 current = pos;
			 setImageDrawable(getBmp(pos));
		 }
	 }
	 
	 /**
	  * Left moves to the next image and right to the previous, the same directions as a swipe.
	  * Key-ups within 500 ms of the last accepted one are ignored: with old_time 1000, a key-up at
	  * 1300 does nothing, while one at 1600 moves.
	  */
	 @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
		 if( event.getAction() == KeyEvent.ACTION_UP )
		 {
			 if(	keyCode == KeyEvent.KEYCODE_DPAD_LEFT || 
						keyCode == KeyEvent.KEYCODE_DPAD_RIGHT )
					{
						long  new_time = event.getEventTime();
						if(	new_time - old_time > 500 )
						{
							if(	keyCode == KeyEvent.KEYCODE_DPAD_LEFT )
								MovePreOrNext(1);
							else
								MovePreOrNext(-1);
							old_time = new_time;
							return true;
						}
					}
		 }
		 return false;
	 }
	 
	 /**
	  * Compares by cross-multiplying instead of dividing, mapping the touch into a 480x320 frame.
	  * On a 960x640 screen x must lie between 680 and 940 (340*960 < x*480 < 470*960) and y
	  * between 480 and 560.
	  */
	 public boolean is_in_area(float x,float y)
	 {
		 if( nFocusIndex != (current + 1))
		 {
			 return false;
		 }
		 
		 if(x < 1 || y < 1 )
		 {
			 return false;
		 }
		 
		if(
			 left * screen_width < x * 480 &&
			 right * screen_width > x * 480 &&
			 top * screen_height < y *320 &&
			 bottom * screen_height > y * 320 )
		 {
			 return true;
		 }
		 return false;
	 }

	/**
	 * true stops and releases the player. false creates it on first use and then toggles it, so
	 * taps alternate between start and pause.
	 */
	public void SwitchPlayer(boolean bClose)
	{
		if( bClose )
		{
			if( player != null )
			{
				player.stop();
				player.release();
				player = null;
			}
		}
		else
		{
			if( player == null )
			{
				player = MediaPlayer.create(main.this, R.raw.music);
			}
			if( player.isPlaying() )
			{
				player.pause();
			}
			else
			{
				player.start();
			}
		}
	}
	
	 @Override
	 public boolean onTouchEvent(MotionEvent event) {
	 	// Returning true keeps the ACTION_UP coming after an ACTION_DOWN. A horizontal travel of
	 	// more than 20 pixels is a swipe: down at x=300 and up at x=250 gives -50, which moves to
	 	// the next image. Shorter moves count as a tap.
	 	float x=event.getX();
	 	float y=event.getY();
	 	switch(event.getAction()) 
	 	{
	 	case MotionEvent.ACTION_DOWN:
	 		old_x=x;
	 		old_y=y;
	 		break;
	 	case MotionEvent.ACTION_UP:
	 		if(x-old_x<-20)
	 		{
	 			MovePreOrNext(1);
	 		}
	 		else if(x-old_x>20)
	 		{
	 			MovePreOrNext(-1);
	 		}
	 		else
	 		{
	 			//Check music
	 			if( is_in_area(x, y) )
	 			{
	 				SwitchPlayer(false);
	 			}
	 		}
	 		old_x=x;
	 		old_y=y;
	 		invalidate();
	 		break;
	 	}
	 	return true;
	 }

	 /**
	  * Stops the music before every move, even when clamping keeps the index in 0..nCount-1 and
	  * nothing changes; for example, previous at index 0 stays at 0.
	  */
	 public void MovePreOrNext(int nMoved)
	 {
		 SwitchPlayer(true);		
		 int nNewPos = current;
		if(nMoved==-1)//previous
 		{
 			if(nNewPos > 0) 
 				nNewPos += nMoved;
 		}
 		else if(nMoved==1)//next
 		{
 			if(nNewPos<nCount-1) 
 				nNewPos += nMoved;
 		}
 		setSelection(nNewPos,nMoved);
	 }
	 /**
	  * Maps the zero-based position to a one-based file, so 0 opens image_1.jpg; returns null when
	  * the asset cannot be opened.
	  */
	 public Drawable getBmp(int position)
	 { 
		   StringBuffer strImage = new StringBuffer("image_");
		   strImage.append(String.valueOf(position + 1) + ".jpg");
		   bmp = null; 
		 
		   try { 
			 InputStream is = getAssets().open(strImage.toString()); 
			 bmp = new BitmapDrawable(is); 
			 is.close();
			 } catch (IOException e) {} 

		 	return bmp; 
	 }
 } 
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) 
	{
        boolean result = super.onCreateOptionsMenu(menu);
        menu.add(0, NAVIGATION, 0, "Navigation");
        menu.add(0, SAVE, 0, "Save to SD");
        return result;
    }
	
	/**
	 * showDialog builds each dialog once through onCreateDialog and runs onPrepareDialog on every
	 * showing.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
	{
        switch (item.getItemId()) 
        {
        	case NAVIGATION:
        		showDialog(SEEK_DLG);
        		break;
        	case SAVE:
        		showDialog(SAVE_DLG);
        		break;
        }
        return super.onOptionsItemSelected(item);
    }

		/**
		 * Progress is zero-based, so progress 4 with ten images titles the dialog "5/10".
		 */
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			if(	mSeekDlg != null )
				mSeekDlg.setTitle((progress + 1) + "/" + mImageSwitcher.getCount());
		}
		
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
		/**
		 * Runs on the worker thread. An empty name falls back to the app name, and ".jzw" is
		 * appended; "trip" yields trip.jzw in the external storage root and the icon as
		 * trip.jzw.png. The progress dialog is dismissed in both branches.
		 */
		private void	SaveSDCard()
		{
			File		sdcard = Environment.getExternalStorageDirectory();

			if (sdcard != null && sdcard.canWrite()) 
			{
				String		directory, sFilename;
					
				sFilename = editText.getText().toString();
				directory = null;

				if (sFilename.length() == 0) 
				{
					directory = sdcard.getAbsolutePath() + "/" + getString(R.string.app_name) + ".jzw";
				}
				else 
				{
					directory = sdcard.getAbsolutePath() + "/" + sFilename + ".jzw";
				}
		
				Save2SD(directory);
				String sPngName = directory + ".png";
				SaveIcon(sPngName);

				mProgressDlg.dismiss();
			} 
			else 
			{
				mProgressDlg.dismiss();
			}
		}
		
		/**
		 * Entry point of the thread started by the Save button.
		 */
		public void run() 
		{
			SaveSDCard();
		}

  		 /**
  		  * The navigation dialog is created once and reused, so its title and seek bar are reset
  		  * to the current image each time it opens.
  		  */
  		 @Override
  		 protected void onPrepareDialog(int id, Dialog dialog) {
  		   
  		   switch (id) {
  		   case SEEK_DLG:
			  	if(	mSeekDlg != null )
				  	mSeekDlg.setTitle((current + 1) + "/" + mImageSwitcher.getCount());
			  	if( mSeekBar != null )
			  		mSeekBar.setProgress(current);
  		     break;
  		   }
  		  }
  		 
  		 @Override
         protected Dialog onCreateDialog(int id) {
             Dialog dialog;
             switch(id) {
             case SAVE_DLG:
            	 LayoutInflater inflater1 = LayoutInflater.from(this);
                 final View textEntryView = inflater1.inflate(R.layout.save_filename, null);
                 editText = textEntryView.findViewById(R.id.filename_string);
                 dialog = new AlertDialog.Builder(this)
                     .setIcon(R.drawable.icon)
                     .setTitle(getResources().getText(R.string.tip_title))
                     .setView(textEntryView)
                     .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                         // Showing the progress dialog first creates mProgressDlg synchronously,
                         // before SaveSDCard dismisses it.
                         public void onClick(DialogInterface dialog, int whichButton) {
                    	 showDialog(PROGRESS_DLG);
                    	 new Thread(main.this).start();
                       }
                     })
                     .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int whichButton) {
                       }
                     })
                    
                     .create();
                 break;
             case SEEK_DLG:
            	 LayoutInflater inflater = LayoutInflater.from(this);
                 View seekbarView = inflater.inflate(R.layout.navigation, null);
                 mSeekDlg = new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle((current + 1) + "/" + mImageSwitcher.getCount()) .setView(seekbarView).setPositiveButton(
                         "Go", new DialogInterface.OnClickListener() {
                 			public void onClick(DialogInterface dialog,int whichButton) 
             				{
                 				int nCurrent;

                 				if( mSeekBar != null )
                 				{
                 					nCurrent= mSeekBar.getProgress();
                 					// The second argument is the signed distance from the current
                 					// image.
                 					mImageSwitcher.setSelection(nCurrent, nCurrent - current);
                 				}
             				}
                         }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        	 public void onClick(DialogInterface dialog,int whichButton) 
           				     {
           					 }
                         }).create();
                 // The range 0 to count-1 matches the zero-based current index.
                 mSeekBar = seekbarView.findViewById(R.id.seek);
                 mSeekBar.setOnSeekBarChangeListener(this);
                 mSeekBar.setMax(mImageSwitcher.getCount() - 1);
                 mSeekBar.setProgress(current);
                 dialog = mSeekDlg;
                 break;
             case PROGRESS_DLG:
            	 mProgressDlg = new	ProgressDialog(this);
            	 mProgressDlg.setMessage(getResources().getText(R.string.progress_tip));
            	 mProgressDlg.setIndeterminate(true);
            	 mProgressDlg.setCancelable(true);
            	 dialog = mProgressDlg;
            	 break;
             default:
            	 dialog = null;
             }
           return dialog;
        }


         /**
          * Music-area rectangle in the 480x320 reference frame, read by is_in_area and written to
          * pos.ini.
          */
         int left = 340, top = 240, right = 470, bottom =280 ;
		/**
		 * Copies the raw bytes of the icon resource to the given path; any failure is silently
		 * ignored.
		 */
		public void SaveIcon(String sPathName)
		{
			try
			{
				byte[]	readBuffer = new byte[2156];
				File f = new File(sPathName);
				FileOutputStream out = new FileOutputStream(f);
				InputStream	is = getResources().openRawResource(R.drawable.icon);
				while (true) 
				{
					int		bytesIn = is.read(readBuffer);
	
					if (bytesIn == -1) 
					{
						break;
					}
					out.write(readBuffer, 0, bytesIn);
		 		}
		 		is.close();
		 		out.close();
			}
			catch (Exception ignore) {}
		}
		/**
		 * Big-endian split: 340 is 0x154, giving the bytes 0, 0, 1, 0x54.
		 */
		public byte[] intToByte(int intValue)
		{
			byte[] array = {(byte)((intValue&0xff000000)>>24),(byte)((intValue&0x00ff0000)>>16),(byte)((intValue&0x0000ff00)>>8),(byte)(intValue&0x000000ff)};
		    return array;
		}
		
		/**
		 * Writes entries image_1.jpg to image_N.jpg, then music.mp3, then pos.ini as five 4-byte
		 * big-endian ints: nFocusIndex, left, top, right and bottom, 20 bytes in all. Errors end
		 * the save silently, and the finally block closes whatever is still open.
		 */
		public void Save2SD(String sPathName)
		{
			ZipOutputStream zos = null;
			InputStream	is = null;
			try
			{
				byte[]	readBuffer = new byte[2156];
				File f = new File(sPathName);
				zos = new ZipOutputStream(new FileOutputStream(f));
				for(int i=1; i<=mImageSwitcher.getCount(); i++)
				{
					StringBuffer strImage = new StringBuffer("image_");
					strImage.append(String.valueOf(i) + ".jpg");
					is = getAssets().open(strImage.toString());
					ZipEntry anEntry = new ZipEntry(strImage.toString());
					zos.putNextEntry(anEntry);
					while (true) 
					{
						int		bytesIn = is.read(readBuffer);
			
						if (bytesIn == -1) 
						{
							break;
						}
						zos.write(readBuffer, 0, bytesIn);
					}
					is.close();
				}
				ZipEntry anEntry = new ZipEntry("music.mp3");
				zos.putNextEntry(anEntry);

				{
					is = getResources().openRawResource(R.raw.music);
					while (true) 
					{
						int		bytesIn = is.read(readBuffer);
			
						if (bytesIn == -1) 
						{
							break;
						}
						zos.write(readBuffer, 0, bytesIn);
					}
					is.close();
				}
				ZipEntry anEntryPos = new ZipEntry("pos.ini");
				zos.putNextEntry(anEntryPos);
				zos.write(intToByte(nFocusIndex),0,4);
				zos.write(intToByte(left),0,4);
				zos.write(intToByte(top),0,4);
				zos.write(intToByte(right),0,4);
				zos.write(intToByte(bottom),0,4);
		 		zos.close();
			}
			catch (Exception ignore) {}
			finally
			{
				// Closes what a failed save left open; closing again after a finished save is harmless.
				try
				{
					if( is != null )
						is.close();
					if( zos != null )
						zos.close();
				}
				catch (IOException ignore) {}
			}
		}
		 /**
		  * Releases the player and stores current so the next onCreate reopens the same image;
		  * nothing is stored while current is still -1.
		  */
		 @Override
		 protected void onDestroy() {
		  super.onDestroy();
		  if( player != null )
			{
				player.stop();
				player.release();
				player = null;
			}
		  SharedPreferences.Editor edit = settings.edit();
		  if( current != -1 )
		  {
			  edit.putInt("current", current);
			  edit.commit();
		  }
		  this.finish();
		 }

}
