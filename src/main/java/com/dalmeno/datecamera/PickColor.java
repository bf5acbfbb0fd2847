/*
 * Lets the user pick one of 27 preset colors and saves it to shared preferences as either the date
 * color or the text color. onCreate first fills the button array and paints each button from
 * COLOR, then attaches click handlers, then reads the stored mode and color to preview. Tapping a
 * swatch only updates the preview and returnColor. The done button writes returnColor under the
 * key chosen by colorInd and closes the screen. colorInd comes only from preferences; this class
 * reads it but never writes it.
 */
package com.dalmeno.datecamera;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class PickColor extends Activity {
	private static final String PREF="DALMENO_DATECAMERA";
	private static final String PREF_DATECOLOR="DATECAMERA_DATECOLOR";
	private static final String PREF_TEXTCOLOR="DATECAMERA_TEXTCOLOR";
	private static final String PREF_COLORIND="DATECAMERA_COLORIND";
	/**
	 * Color now previewed and the value done will save; it starts as the stored color and changes
	 * on each swatch tap.
	 */
	private int returnColor;
	/**
	 * A value of 1 means the text color is being edited; any other value means the date color.
	 */
	private int colorInd;
	private int color;
	private Button button_colordone;
	private Button[] button_color=new Button[27];
	private ImageView imageView_color;
	private TextView textView_color;
	/**
	 * Swatch colors indexed by button position: entry i paints button_color[i] and is what tapping
	 * that button selects, so its length must match the 27 buttons and both loop bounds.
	 */
	private static final int[] COLOR={-16777216,-16777089,-16776961,
										-16744704,-16744577,-16744449,
										-16711936,-16711809,-16711681,
										-8454144,-8454017,-8453889,
										-8421632,-8421505,-8421377,
										-8388864,-8388737,-8388609,
										-65536,-65409,-65281,
										-33024,-32897,-32769,
										-256,-129,-1};

	@Override
	public void onDestroy() {
		super.onDestroy();		
	}	
	
	@Override
    	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//螢幕常亮
		Window window=getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.pick_color);
		
		// Order matters: setListener needs the buttons that findViews looked up, and getPref ends
		// in setColor, which needs imageView_color.
		this.findViews();
		
		this.setListener();
		
		this.getPref();
	}
	
	private void setListener(){
		for(int i=0;i<27;i++){
			button_color[i].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The tag holds the boxed index set below; it is turned into a string and back
					// into an int, so tapping the button tagged 5 selects COLOR[5].
					int colorInt=Integer.valueOf(String.valueOf(v.getTag()));
					int color=PickColor.COLOR[colorInt];
					PickColor.this.setColor(color);
				}
			});
			
			// Setting the tag after the listener works because the tag is only read when a click
			// happens.
			button_color[i].setTag(i);
		}
		
		button_colordone.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				int setColor=PickColor.this.returnColor;
				
				SharedPreferences settings=getSharedPreferences(PREF,MODE_PRIVATE);
				// Stores the color as a decimal string under the text key when colorInd is 1, else
				// under the date key; commit writes synchronously before finish closes the screen.
				if(PickColor.this.colorInd!=1){
					settings.edit().putString(PREF_DATECOLOR, String.valueOf(setColor)).commit();	
				}else{
					settings.edit().putString(PREF_TEXTCOLOR, String.valueOf(setColor)).commit();	
				}
				
				PickColor.this.finish();
			}
		});
	}
	
	//取得設定檔資料
	private void getPref(){
		SharedPreferences settings=getSharedPreferences(PREF,MODE_PRIVATE);
		// Missing values default to "0", so an unset mode edits the date color and an unset color
		// previews as 0; a stored value that isn't an integer string makes parseInt throw.
		String setInd=settings.getString(PREF_COLORIND, "0");
		colorInd=Integer.parseInt(setInd);
		if(colorInd!=1){
			String setColor=settings.getString(PREF_DATECOLOR, "0");
			color=Integer.parseInt(setColor);			
		}else{
			String setColor=settings.getString(PREF_TEXTCOLOR, "0");
			color=Integer.parseInt(setColor);
		}
		
		this.setColor(color);
	}
	
	private void findViews(){
		AdView mAdView=(AdView) findViewById(R.id.adView);
		AdRequest adRequest=new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
		
		button_colordone=(Button) findViewById(R.id.button_colordone);
		
		imageView_color=(ImageView) findViewById(R.id.imageView_color);
		textView_color=(TextView) findViewById(R.id.textView_color);
		
		button_color[0]=(Button) findViewById(R.id.button_color0);
		button_color[1]=(Button) findViewById(R.id.button_color1);
		button_color[2]=(Button) findViewById(R.id.button_color2);
		button_color[3]=(Button) findViewById(R.id.button_color3);
		
		button_color[4]=(Button) findViewById(R.id.button_color4);
		button_color[5]=(Button) findViewById(R.id.button_color5);
		button_color[6]=(Button) findViewById(R.id.button_color6);
		button_color[7]=(Button) findViewById(R.id.button_color7);
		
		button_color[8]=(Button) findViewById(R.id.button_color8);
		button_color[9]=(Button) findViewById(R.id.button_color9);
		button_color[10]=(Button) findViewById(R.id.button_color10);
		button_color[11]=(Button) findViewById(R.id.button_color11);
		
		button_color[12]=(Button) findViewById(R.id.button_color12);
		button_color[13]=(Button) findViewById(R.id.button_color13);
		button_color[14]=(Button) findViewById(R.id.button_color14);
		button_color[15]=(Button) findViewById(R.id.button_color15);
		
		button_color[16]=(Button) findViewById(R.id.button_color16);
		button_color[17]=(Button) findViewById(R.id.button_color17);
		button_color[18]=(Button) findViewById(R.id.button_color18);
		button_color[19]=(Button) findViewById(R.id.button_color19);
		
		button_color[20]=(Button) findViewById(R.id.button_color20);
		button_color[21]=(Button) findViewById(R.id.button_color21);
		button_color[22]=(Button) findViewById(R.id.button_color22);
		button_color[23]=(Button) findViewById(R.id.button_color23);
		
		button_color[24]=(Button) findViewById(R.id.button_color24);
		button_color[25]=(Button) findViewById(R.id.button_color25);
		button_color[26]=(Button) findViewById(R.id.button_color26);
		
		// Paints each swatch from COLOR by the same index the tags use.
		for(int i=0;i<27;i++){
			button_color[i].setBackgroundColor(COLOR[i]);
		}
	}
	
	/**
	 * Changes only the preview and the value done will save; nothing is written to preferences
	 * here.
	 */
	private void setColor(int color){
		returnColor=color;
		imageView_color.setBackgroundColor(color);
	}
}
