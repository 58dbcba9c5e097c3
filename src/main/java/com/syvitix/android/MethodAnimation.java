/*
 * Animation that, on each frame, calls a method looked up by name on a target object with the
 * interpolated time, plus the stored parameter when one was given; failed lookups are logged and
 * failed calls are ignored.
 */
package com.syvitix.android;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.lang.reflect.Method;

public class MethodAnimation extends Animation {

	Object obj;
	Method method;
	Object param;
	
	public MethodAnimation(Object _obj, String _methodName, Object _param){
		if(_param==null){
			try{
				obj=_obj;
				method=obj.getClass().getMethod(_methodName, float.class);
			}catch(Exception x){
				Log.w("vk", x);
			}
		}else{
			try{
				obj=_obj;
				param=_param;
				// With a parameter, the method must take (float, int) and be declared on the
				// object's own class, since getDeclaredMethod does not find inherited methods.
				method=obj.getClass().getDeclaredMethod(_methodName, Float.TYPE, Integer.TYPE);
			}catch(Exception x){
				Log.w("vk", x);
			}
		}
	}

	@Override
	protected void applyTransformation(float interpolatedTime,
			Transformation t) {
		t.clear();
		try{
			if(param==null)
				method.invoke(obj, interpolatedTime);
			else
				method.invoke(obj, interpolatedTime, param);
		}catch(Exception x){
		}
	}
}
