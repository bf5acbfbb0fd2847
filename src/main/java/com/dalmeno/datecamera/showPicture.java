/*
 * Full-screen viewer for the photos and MP4 videos saved in the DateCamera folder, with previous,
 * next, delete, share, rotate and back controls. onCreate reads screen size and preferences, finds
 * views, then wires listeners. onResume lists the files through getData and, 100 ms later, shows
 * the current one through loadPicture. The seek bar's progress is the current index: previous and
 * next only move the progress, and its change listener sets fileInd and reloads. fileName, fileNum
 * and fileInd are the state every handler reads, and delete rescans them before reloading.
 */
package com.dalmeno.datecamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.content.FileProvider;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class showPicture extends Activity{
	private static final String PREF="DALMENO_DATECAMERA";
	private static final String PREF_FILEDIR="DATECAMERA_FILEDIR";
	private static final String PREF_RESIND="DATECAMERA_RESIND";
	private static final String PREF_SOUND="DATECAMERA_SOUND";
	private static final String PREF_VIBRATE="DATECAMERA_VIBRATE";
	private static final int VIBRATE_TIME=50;
	private int screenWidth;
	/**
	 * Display height minus 50 dp, set in getPref and used to size the button column.
	 */
	private int screenHeight;

	private ImageView imageView_main;
	private VideoView videoView_main;
	private SeekBar seekBar_picture;
	private ImageButton imageButton_previous;
	private ImageButton imageButton_next;
	private ImageButton imageButton_delete;
	private ImageButton imageButton_share;
	private ImageButton imageButton_back;
	private ImageButton imageButton_rotate;

	private MediaController mediaController;
	/**
	 * Absolute paths of the listed files in descending name order; only the first fileNum entries
	 * are filled, and the rest stay null.
	 */
	private String[] fileName;
	private int fileNum;
	/**
	 * Index into fileName of the shown item, kept equal to the seek bar progress.
	 */
	private int fileInd;
	private File folder;
	private boolean bSound;
	private boolean bVibrate;
	private File[] filesData=null;
	private Vibrator vibrator;

	/**
	 * Player for the last sound effect; playSound replaces it and onDestroy releases it.
	 */
	private MediaPlayer mpSound=null;
	
	private String htmlStr;
	
	//取得裝置畫面資訊
	private void getPref(){
		// Get display information
		DisplayMetrics metrics=new DisplayMetrics();
		WindowManager windowManager=getWindowManager();
		windowManager.getDefaultDisplay().getMetrics(metrics);
		screenWidth=metrics.widthPixels;
		screenHeight=metrics.heightPixels;
		// Subtracts 50 dp converted to pixels, so on a display with density 2 a height of 1280 px
		// becomes 1180.
		int height=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()); 
		screenHeight-=height;
		
		SharedPreferences settings=getSharedPreferences(PREF,MODE_PRIVATE);
		// A stored index picks the item shown first; an empty or missing value starts at 0, and
		// getData later clamps it to the file range.
		String resInd=settings.getString(PREF_RESIND, "");
		if(resInd.equals("")){
			fileInd=0;
		}else{
			fileInd=Integer.parseInt(resInd);
		}
		// Flags are stored as strings: anything other than "true" turns the feature off, and a
		// missing value keeps it on.
		String sound=settings.getString(PREF_SOUND, "true");
		if(sound.equals("true")){
			bSound=true;
		}else{
			bSound=false;
		}
		String vibrate=settings.getString(PREF_VIBRATE, "true");
		if(vibrate.equals("true")){
			bVibrate=true;
		}else{
			bVibrate=false;
		}
		// Runs last so folder is set before onResume calls getData.
		createFolder();
	}
	
	private void createFolder(){
		// Uses a DateCamera folder on external storage when that directory exists, otherwise a
		// relative DateCamera path; either one is created if missing.
		if(Environment.getExternalStorageDirectory().exists()){
			//如果存在sdcard
			folder=new File(Environment.getExternalStorageDirectory(),"DateCamera");
			if(!folder.exists()){
				folder.mkdirs();
			}
		}else{
			//如果不存在sdcard，則直接存在裝置目錄
			folder=new File("DateCamera");
			if(!folder.exists()){
				folder.mkdirs();
			}
		}	
	}
	
	//檢查是否為影片檔
	private boolean checkMP4(){
		// Compares the last four characters of the path case-sensitively, so a name ending in .MP4
		// is shown as a picture.
		if(".mp4".equals(fileName[fileInd].substring(fileName[fileInd].length()-4))){return true;}
		return false;
	}
	
	//載入圖片
	private void loadPicture(){
		// Does nothing when no files are listed.
		if(fileNum>0){
			if(checkMP4()){
				//影像檔案
				imageButton_rotate.setVisibility(View.GONE);
				imageView_main.setVisibility(View.INVISIBLE);
				this.videoView_main.setVisibility(View.VISIBLE);
				this.videoView_main.bringToFront();
				// A fresh controller is built on each video load and linked both ways with the
				// video view.
				mediaController=new MyMediaController(this);
				mediaController.setAnchorView(this.videoView_main);
				this.videoView_main.setMediaController(mediaController); 
				mediaController.setMediaPlayer(this.videoView_main); 				
				this.videoView_main.setVideoPath("file://"+fileName[fileInd]);
				// Seeks 50 ms in, and the prepared listener then shows the controller with no
				// timeout.
				this.videoView_main.seekTo(50);
				videoView_main.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){      
	                public void onPrepared(MediaPlayer mp){  
	                	mediaController.show(0);
	                }      
	            });
			}else{
				//照片檔
				imageButton_rotate.setVisibility(View.VISIBLE);
				videoView_main.setVisibility(View.INVISIBLE);
				imageView_main.setVisibility(View.VISIBLE);
				imageView_main.bringToFront();
				// Decodes the file at full size each time a picture is shown.
				imageView_main.setImageBitmap(BitmapFactory.decodeFile(fileName[fileInd]));			
			}
		}
	}
	
	private void findView(){
		videoView_main=(VideoView) findViewById(R.id.videoView_main);
		imageView_main=(ImageView) findViewById(R.id.imageView_main);
		seekBar_picture=(SeekBar) findViewById(R.id.seekBar_picture);
		imageButton_previous=(ImageButton) findViewById(R.id.imageButton_previous);
		imageButton_next=(ImageButton) findViewById(R.id.imageButton_next);
		imageButton_delete=(ImageButton) findViewById(R.id.imageButton_deleteFile);
		imageButton_share=(ImageButton) findViewById(R.id.imageButton_shareFile);
		imageButton_back=(ImageButton) findViewById(R.id.imageButton_back);
		imageButton_rotate=(ImageButton) findViewById(R.id.imageButton_rotate);
		
		AdView mAdView=(AdView) findViewById(R.id.adView);
		AdRequest adRequest=new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
		
		LinearLayout linearLayout_button=(LinearLayout) findViewById(R.id.linearLayout_button);
		ViewGroup.LayoutParams layoutParms=linearLayout_button.getLayoutParams();
		// Sizes the button column to a sixth of the reduced screen height, for example 1180 / 6 =
		// 196 px; this relies on getPref having run first.
		layoutParms.width=screenHeight/6;
		linearLayout_button.setLayoutParams(layoutParms);
	}
	
	@Override
	public void onDestroy() {
		if(mpSound!=null){
			mpSound.release();
			mpSound=null;
		}
		super.onDestroy();		
	}
	
	// 取得檔案資訊
	private void getData(){
		fileNum=0;
		// listFiles returns null when the folder can't be listed; fileNum then stays 0, and the
		// first test below short-circuits before reading filesData.length.
		filesData=folder.listFiles();
		if(filesData!=null){
			fileName=new String[filesData.length];
			
			// 依照檔名排序檔案
			Arrays.sort(filesData);

			// 排列檔案在資料夾的內容
			File tmpFile;
			// Walks the ascending sort from its end so fileName comes out in descending name
			// order, skipping folders and names not starting with DateCamera.
			for(int i=filesData.length-1;i>=0;i--){
				tmpFile=filesData[i];
				if(tmpFile.isDirectory()){
					continue;
				}
				String name=tmpFile.getName();
				if(name.startsWith("DateCamera")==false){
					continue;
				}
				fileName[fileNum]=tmpFile.getAbsolutePath();
				fileNum++;
			}
		}
		// Closes the viewer when no file matches.
		if((fileNum==0)||(filesData.length==0)){
			showPicture.this.finish();
		}
		// Clamps the index into 0..fileNum-1: with 5 files a stored index of 9 becomes 4, and with
		// no files it ends at 0.
		if(fileInd>=(fileNum-1)){
			fileInd=fileNum-1;
		}
		if(fileInd<0){
			fileInd=0;
		}
		// The listener is already set in onCreate, so a progress change here also reloads through
		// onProgressChanged.
		seekBar_picture.setMax(fileNum-1);
		seekBar_picture.setProgress(fileInd);
	}
	
	// 播放音效
	private void playSound(int which){
		// Vibration depends only on its own flag and happens even when sound is off.
		if(bVibrate){
			vibrator.vibrate(VIBRATE_TIME);
		}
		if(bSound==false){
			return;
		}
		// Stops and releases the previous player so only one effect exists at a time.
		if(mpSound!=null){
			mpSound.stop();
			mpSound.release();
			mpSound=null;
		}

		// 1 selects the click sound, 2 and 3 other effects, and any other value the camera click;
		// every caller here passes 1.
		switch(which){
		case 1:
			mpSound=MediaPlayer.create(showPicture.this,R.raw.click);
			break;
		case 2:
			mpSound=MediaPlayer.create(showPicture.this,R.raw.deleteme);
			break;
		case 3:
			mpSound=MediaPlayer.create(showPicture.this,R.raw.rotate2);
			break;
		default:
			mpSound=MediaPlayer.create(showPicture.this,R.raw.cameraclick);
			break;
		}
		// MediaPlayer.create returns null when it fails, so start is guarded.
		if(mpSound!=null){
			mpSound.start();
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//全螢幕功能
		Window window=getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// The vibrator is fetched once here and used by playSound.
		vibrator=(Vibrator) getApplication().getSystemService(Service.VIBRATOR_SERVICE);
		
		setContentView(R.layout.showpicture);
		
		// getPref must come before findView, which sizes the button column from screenHeight.
		getPref();
		
		findView();
		
		seekBar_picture.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Every progress change, whether from the user or from setProgress, makes the new
				// index current and reloads.
				fileInd=progress;
				loadPicture();
			}
		});
		
		
		
		imageButton_previous.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				playSound(1);
				// Steps back with wraparound: with 5 files, progress 0 becomes (0+5-1)%5 = 4.
				seekBar_picture.setProgress((seekBar_picture.getProgress()+fileNum-1)%fileNum);
			}
		});
		
		imageButton_next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				playSound(1);
				// Steps forward with wraparound: with 5 files, progress 4 becomes (4+1)%5 = 0.
				seekBar_picture.setProgress((seekBar_picture.getProgress()+1)%fileNum);
			}
		});
		
		imageButton_delete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				playSound(1);
				AlertDialog.Builder dialog=new AlertDialog.Builder(showPicture.this);
				dialog.setMessage(getString(R.string.deleteConfirm));
				dialog.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try{
							// Checks the index against the array size before deleting anything.
							if(fileName!=null&&fileInd<fileName.length){
								// 刪除檔案與縮圖
								File file=new File(fileName[fileInd]);
								file.delete();
								
								// Deletes a companion file whose path replaces DateCameraVideo
								// with preview and appends .jpg, so .../DateCameraVideo1.mp4 maps
								// to .../preview1.mp4.jpg; for names without DateCameraVideo this
								// is just the path plus .jpg.
								file=new File(fileName[fileInd].replace("DateCameraVideo","preview")+".jpg");
								file.delete();
								
								// Rescans so the list, count, clamped index and seek bar match the
								// folder, then shows the item now at that index.
								getData();
								loadPicture();
							}else{
								Toast.makeText(getApplicationContext(),getString(R.string.error_file),Toast.LENGTH_SHORT).show();
							}
						}catch(Exception e){
							// Any exception while deleting or reloading is reported as a file
							// error toast.
							Toast.makeText(getApplicationContext(),getString(R.string.error_file),Toast.LENGTH_SHORT).show();
						}
					}
				});
				dialog.setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				dialog.show();
			}
		});
		
		imageButton_share.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				playSound(1);
				
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_TITLE,getString(R.string.share_title));
				// Shares through a FileProvider URI whose authority is the package name plus
				// .provider, and grants the receiving app read access; the MIME type follows
				// checkMP4.
				Uri uri=FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName()+".provider", new File(fileName[fileInd]));
				intent.putExtra(Intent.EXTRA_STREAM, uri); 
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				if(checkMP4()){
					intent.setType("video/mp4");
				}else{
					intent.setType("image/jpeg");
				}
				startActivity(Intent.createChooser(intent,getString(R.string.share_choose)));
			}
		});
		
		imageButton_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				playSound(1);
				showPicture.this.finish();
			}
		});
		
		imageButton_rotate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				playSound(1);
				File file=new File(fileName[fileInd]);
				Bitmap bitmap=BitmapFactory.decodeFile(file.toString());
				if(bitmap==null){
					Toast.makeText(getApplicationContext(),getString(R.string.error_file),Toast.LENGTH_LONG).show();
					return;
				}
				Matrix matrix=new Matrix();
                // Rotates 90 degrees counter-clockwise, with filtering on.
                matrix.postRotate(-90);
                Bitmap bitmapNew=Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);
                try{
                	// Overwrites the original file with the rotated JPEG at quality 100; a false
                	// from compress becomes an IOException so it reaches the save-error toast, and
                	// the stream is closed either way.
                	FileOutputStream out=new FileOutputStream(file);
                	try{
                		if(!bitmapNew.compress(Bitmap.CompressFormat.JPEG,100,out)) throw new IOException();
                		out.flush();
                	}finally{
                		out.close();
                	}
                	
                	// Reloads so the view shows the rewritten file.
                	loadPicture();
                }catch(Exception e){
                	Toast.makeText(getApplicationContext(),getString(R.string.error_savefile),Toast.LENGTH_LONG).show();
                }
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Rescans on every resume so any change to the folder since the last visit is reflected.
		getData();		
		Handler handler=new Handler();
		// The current item is loaded 100 ms later on the main thread through a Handler rather than
		// at once.
		handler.postDelayed(new Runnable(){
			public void run(){
				loadPicture();
			}
		},100);
	}
	
	public class MyMediaController extends MediaController {
		public MyMediaController(Context context,AttributeSet attrs) {
			super(context,attrs);
		}
		
		public MyMediaController(Context context,boolean useFastForward) {
			super(context,useFastForward);
		}
		
		public MyMediaController(Context context) {
			super(context);
		}
		
		/**
		 * Ignores the requested timeout and passes 0, which keeps the playback controls visible
		 * until they are hidden.
		 */
		@Override
		public void show(int timeout) {
			super.show(0);
		}
	}
}
