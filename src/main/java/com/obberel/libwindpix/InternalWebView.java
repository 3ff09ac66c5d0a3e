/*
 * Shows web content in a separate floating window that is added through the activity's
 * WindowManager. The window holds a frame layout, a relative layout, a WebView, and a close
 * button. Every view change is posted with runOnUiThread. The Web field doubles as the "created"
 * flag: CreateView sets it, RemoveView clears it, and the load and navigation methods do nothing
 * while it is null. A layout listener on the activity's root view is registered when the window is
 * created and unregistered when it is removed.
 */
package com.obberel.libwindpix;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class InternalWebView {
	Activity activity;
    Context context;

    private WebView Web;
    /**
     * Root of the floating window; RemoveView removes this exact view from the WindowManager.
     */
    private FrameLayout FL;					// my layout will be a frame layout
    /**
     * Kept so RemoveView can unregister the same listener instance.
     */
    private ViewTreeObserver.OnGlobalLayoutListener LayoutListener;

    protected InternalWebView(Activity activity){
		this.activity = activity;
        context = activity.getApplicationContext();
	}
	
	/**
	 * A zero size fails the w>0 && h>0 check below, so the window fills its parent.
	 */
	public void CreateView(){
		CreateView(0,0,0,0);
	}
	
	public void CreateView(final float x, final float y, final float w, final float h){
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Window type is TYPE_APPLICATION on KitKat (API 19) and newer, and
				// TYPE_SYSTEM_ALERT below it.
				int lt = WindowManager.LayoutParams.TYPE_APPLICATION;
				if (Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT)
					   lt = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
				// Not focusable and not touch-modal, so touches outside the window pass to the
				// windows behind it. FLAG_WATCH_OUTSIDE_TOUCH also reports those outside touches
				// to this window.
				WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT,
			                                                   lt, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
				WindowManager wm = activity.getWindowManager();
				
				// Size and position are used only when both w and h are positive. Floats are
				// truncated to pixels, e.g. x=10.7 gives 10, and the origin is the top-left
				// corner. Otherwise x and y are ignored.
				if (w>0 && h>0) {
					params.width = (int)w;
					params.height = (int)h;
					params.x = (int)x;
					params.y = (int)y;
					params.gravity = Gravity.LEFT | Gravity.TOP;
				}
				FL = new FrameLayout(activity);
				
				RelativeLayout RL = new RelativeLayout(activity);
				RelativeLayout.LayoutParams RLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
				RL.setLayoutParams(RLP);
				FL.addView(RL);
				
				// Returning true makes the view report itself as a text editor, so the soft
				// keyboard can attach to it.
				Web = new WebView(activity){
					@Override
					public boolean onCheckIsTextEditor() {
						return true;
					}
				};
				Web.setVisibility(View.VISIBLE);
				Web.setFocusable(true);
				Web.setFocusableInTouchMode(true);
				FrameLayout.LayoutParams WLP = new FrameLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT, 0);
				Web.setLayoutParams(WLP);
				
				// Returning true marks every console message as handled.
				Web.setWebChromeClient(new WebChromeClient() {
					@Override
					public boolean onConsoleMessage(ConsoleMessage cm) {
						return true;
					}
				});
                
				Web.setWebViewClient(new WebViewClient() {
			        @Override
			        public boolean shouldOverrideUrlLoading(WebView view, String url) {
			            boolean result = true;

                        if(url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://") || url.startsWith("javascript:")) {
                            result = false;
                        } else {
                            // Other schemes are handed to the system
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            try {
                                view.getContext().startActivity(intent);
                            } catch (ActivityNotFoundException e) {e.printStackTrace();}
                        }

			            return(result);
			        }
			    });
				
				WebSettings webSettings = Web.getSettings();
				// Scale 1 together with overview mode and a wide viewport lets the page zoom out
				// to fit the view's width.
				Web.setInitialScale(1);
				Web.getSettings().setJavaScriptEnabled(true);
			    Web.getSettings().setLoadWithOverviewMode(true);
			    Web.getSettings().setUseWideViewPort(true);
			    Web.setScrollbarFadingEnabled(false);
			    Web.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			    // setAllowUniversalAccessFromFileURLs exists only from Jelly Bean (API 16), so it
			    // is guarded.
			    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
			    	webSettings.setAllowUniversalAccessFromFileURLs(false);
			    }
			    
			    webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
	            // DOM storage and the web database are enabled, and their files go under the app's
	            // private "databases" directory.
	            String databasePath = Web.getContext().getDir("databases", Context.MODE_PRIVATE).getPath();
	            webSettings.setDatabaseEnabled(true);
	            webSettings.setDomStorageEnabled(true);
	            webSettings.setDatabasePath(databasePath);
			    
				RL.addView(Web);
				
				float scale = activity.getResources().getDisplayMetrics().density;
				// Converts 32 dp to pixels with rounding, e.g. density 2.0 gives 64.5, which
				// becomes 64.
				int dpAsPixels = (int) (32.0f * scale + 0.5f);
				
				Button but = new Button(activity);
				but.setText("\u00D7");
				but.setTextColor(Color.WHITE);
				but.setBackgroundColor(Color.TRANSPARENT);
				but.setWidth(dpAsPixels);
				but.setMinimumWidth(0);
				but.setShadowLayer(1, 0, 0, Color.BLACK);
				// The size is density-scaled and passed in the default unit, e.g. density 2.0
				// gives 36.5.
				but.setTextSize(18 * scale + 0.5f);
				
				but.setOnClickListener(new Button.OnClickListener() { 
					@Override 
					public void onClick(View v) {
						// Closing removes the whole window, not just the WebView.
						RemoveView();
						} 
				}); 
				
				RelativeLayout.LayoutParams BLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				// Pins the button to the top-right corner; it is added after the WebView, so it
				// draws on top of it.
				BLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				BLP.addRule(RelativeLayout.ALIGN_TOP);
				but.setLayoutParams(BLP);
				RL.addView(but);
				
				// The window is added only after the full view tree is built.
				wm.addView(FL, params);
			}
		});
		// This runs on the calling thread, not inside the posted runnable.
		final View activityRootView = activity.getWindow().getDecorView().getRootView();
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
	        LayoutListener = new ViewTreeObserver.OnGlobalLayoutListener(){ 
	                @Override
	                public void onGlobalLayout(){
	                	Rect r = new Rect();
	                	activityRootView.getWindowVisibleDisplayFrame(r);
	                	int screenhi = activityRootView.getRootView().getHeight();
	                	int top = r.bottom - r.top;
	                	int heightDiff = screenhi - top;
	                }
	        });

    }

    /**
     * Guarded by Web != null, so a second call does nothing. Clearing Web makes isCreated return
     * false and turns later load calls into no-ops.
     */
    public void RemoveView(){
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() { 
				if (Web != null){
					WindowManager wm = activity.getWindowManager();
					wm.removeView(FL);
					activity.getWindow().getDecorView().getRootView().getViewTreeObserver().removeOnGlobalLayoutListener(LayoutListener);
					Web=null;
				} 
			}
		});
	}
	
	/**
	 * When called off the UI thread right after CreateView, this can still return false because
	 * creation was only posted.
	 */
	public Boolean isVisible(){
		return (Web != null && Web.getVisibility()==View.VISIBLE);
	}
	
	public Boolean isCreated(){
		return (Web != null);
 	}
	
	public void DisableView(){
	}
	
	public void EnableView(){
	}
	
	/**
	 * URLs ending in ".pdf" (case-sensitive, so "a.PDF" stays in the WebView) go to an external
	 * viewer with a PDF MIME type. That path does not check Web, so it works even without
	 * CreateView.
	 */
	public void LoadURL(final String Url){
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() { 
                if(Url.endsWith(".pdf")){
                    Uri path = Uri.parse(Url);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(path, "application/pdf");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(intent);
                }
				else if (Web != null)
					Web.loadUrl(Url);
			}
		});
	}
	
	/**
	 * Passing null as the encoding means the content is not treated as base64.
	 */
	public void LoadHTML(final String Html){
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() { 
				if (Web != null)
					Web.loadData(Html, "text/html; charset=UTF-8", null);
			}
		});
	}
	
	/**
	 * Back, Forward, Reload and Stop all post to the UI thread and do nothing until a view exists.
	 */
	public void Back(){
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
                if (Web != null)
                    Web.goBack();
			}
		});
	}
	public void Forward(){
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
                if (Web != null)
                    Web.goForward();
			}
		});
	}
	public void Reload(){
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
                if (Web != null)
                    Web.reload();
			}
		});
	}
	public void Stop(){
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
                if (Web != null)
                    Web.stopLoading();
			}
		});
	}
}
