/*
 * Renders decoded video in a GLSurfaceView with OpenGL ES 2. The renderer callbacks pass
 * initialisation, viewport size and per-frame drawing to native code. setFrameOrientation accepts
 * only 0, 90, 180 or 270 degrees and throws IllegalArgumentException for anything else.
 */
package com.syvitix.android.media.rtmp;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class VideoOutput implements GLSurfaceView.Renderer{
	static{
		System.loadLibrary("ffmpeg");
		System.loadLibrary("rtmpcodecs");
	}
	
	public VideoOutput(GLSurfaceView view){
		view.setEGLContextClientVersion(2);
		// The client version must be set before setRenderer, which starts the GL thread that calls
		// onSurfaceCreated.
		view.setRenderer(this);
	}
	
	@Override
	public void onDrawFrame(GL10 gl){
		nativeDraw();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height){
		nativeSetViewport(width, height);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config){
		nativeInit();
	}

	private native void nativeInit();
	
	private native void nativeSetViewport(int width, int height);
	
	private native void nativeDraw();
	
	private native void nativeSetRotation(int rot);

	public void setFrameOrientation(int degr){
		if(degr==0 || degr==90 || degr==180 || degr==270)
			nativeSetRotation(degr);
		else
			throw new IllegalArgumentException("WTF is orientation "+degr);
		
	}
}
