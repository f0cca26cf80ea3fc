/*
 * Shows a video view the first time it is created in a process, and on every later creation passes
 * the launching intent's extras to GL_Project and finishes. The static flag outlives the activity,
 * so the video path runs once per process, and goHome is the shared way into the game.
 */
package com.tencent.Qfarm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

public class SplashActivity extends Activity{
	
	private static boolean initFlag=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 首次启动显示启动视频，之后直接进入游戏
		if (initFlag){
			Intent intent = new Intent(this,GL_Project.class);
			try {
				Intent gIntent=getIntent();
				if(gIntent.getExtras()!=null){intent.putExtras(gIntent.getExtras());}
			} catch (Exception e) {
				e.printStackTrace();
			}
			startActivity(intent);
			finish();
		}
		else{
			try{
				// If building the video view throws, goHome starts the game at once instead.
				setContentView(new VideoView(this));
			}catch(Exception e){
				goHome();
			}
			initFlag=true;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	return false;
    }
	
    // 进入游戏主页面
	public void goHome() { 
		Intent intent = new Intent(this,GL_Project.class);
		try {
			Intent gIntent=getIntent();
			if(gIntent.getExtras()!=null){
				Log.d( SplashActivity.class.getName() ,"extras not null" );
				intent.putExtras(gIntent.getExtras());
			}
				
			else{Log.d( SplashActivity.class.getName() ,"extras is null" );}
		} catch (Exception e) {
			e.printStackTrace();
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
  	    startActivity( intent ); 
  	    finish();
  	    // Replaces the default transition with the alpha enter and exit animations.
  	    overridePendingTransition(R.anim.enteralpha, R.anim.exitalpha);
 }
}
