/*
 * Dispatches scripting calls on a media player object to the MediaPlayerWrapper passed as the
 * first argument, under the voltmx.media namespace. createInstance builds that wrapper from the
 * constructor arguments and object id, and execute receives it back with each call to play, pause,
 * stop, seek, release or set callbacks. Numeric arguments go through CommonUtil.convert and are
 * truncated to int before they reach the wrapper, and invalid ones raise LuaError with code 100.
 * execute always returns null.
 */
package app.media;

import com.konylabs.android.KonyApplication;
import com.konylabs.api.util.CommonUtil;
import com.konylabs.libintf.JSLibrary;
import com.konylabs.vm.Function;
import com.konylabs.vm.LuaError;
import com.konylabs.vm.LuaNil;
import com.konylabs.vm.LuaTable;

final public class MediaLib extends JSLibrary 
{

    /**
     * Names of the calls this library answers; each one has a matching branch in execute.
     */
    private static String[] methodNames = { "play","pause","stop","seek" , "releaseMedia" ,"setCallbacks" };

    
    @Override
    public String[] getMethods()
    {
        return methodNames;
    }
    
    @Override
    public String getNameSpace()
    {
        return "voltmx.media";
    }

    public Object[] execute( String methodName, Object[] arg ) 
    {

    	KonyApplication.getKonyLoggerInstance().log(1, "JSMediaLib", " ENTER voltmx.media."+methodName);
        MediaPlayerWrapper mediaobj = null;
        if (arg != null && arg.length != 0 ) {
        	// The cast assumes the first argument is a MediaPlayerWrapper; any other type raises
        	// ClassCastException rather than LuaError.
        	mediaobj = (MediaPlayerWrapper) arg[0];
        }
        
        if (mediaobj == null) {
        	KonyApplication.getKonyLoggerInstance().log(1, "JSMediaLib", " EXIT voltmx.media."+methodName + "via null mediaserver");
            return null;
        }
        // Interned so that the == tests below match the interned literals by identity.
        String internalMethodName = methodName.intern();
        if(internalMethodName == "play" ) {
        	// Without a usable second argument the media plays once. A given count is truncated
        	// toward zero, so 2.7 passes 2 and -0.5 passes 0, while any count still below zero,
        	// such as -5, becomes -1.
        	int repeatCount = 1;
        	if (arg.length > 1 && arg[1]!=null && arg[1]!=LuaNil.nil) {
        		Object from = arg[1];
        		// A null result means the argument could not be turned into the Double that the
        		// cast below expects, and it is reported as an error.
        		from = CommonUtil.convert(from, 1);
        		if (from == null) {
	        			KonyApplication.getKonyLoggerInstance().log(1, "JSMediaLib", " EXIT voltmx.media."+methodName + "via exception expected double");
	        			throw new LuaError(100, "Error", "Invalid repeat count Object passed to Play,Expected:Type-Double");
	        	}
        		Double tmp = (Double)from;
	        	repeatCount = tmp.intValue();
	        	if(repeatCount <0) {
	            		repeatCount = -1;
	        	 }
        		   mediaobj.play(repeatCount );
	        	   KonyApplication.getKonyLoggerInstance().log(1, "JSMediaLib", " EXIT voltmx.media."+methodName);
        	} else {
        		mediaobj.play(repeatCount);
        	}
        } else if ( internalMethodName =="pause" ) {
        	mediaobj.pause();
         	KonyApplication.getKonyLoggerInstance().log(1, "JSMediaLib", " EXIT voltmx.media."+methodName);
        } else if ( internalMethodName =="stop" ) {
        	mediaobj.stop();
         	KonyApplication.getKonyLoggerInstance().log(1, "JSMediaLib", " EXIT voltmx.media."+methodName);
        }else if ( internalMethodName =="seek" ) {
        	// Unlike play, seek has no default, so a missing or nil position throws. The position
        	// is truncated to whole seconds, so 3.9 seeks to 3.
        	if(arg.length >1 && arg[1] != null && arg[1]!=LuaNil.nil) {
        		Object seconds = arg[1];
	        	seconds = CommonUtil.convert(seconds, 1);
	        	if (seconds==null) {
	        		KonyApplication.getKonyLoggerInstance().log(1, "JSMediaLib", " EXIT voltmx.media."+methodName + "via exception expected double");
	        		throw new LuaError(100, "Error", "Invalid position Object  passed to seek,Expected:Type-Double");
	        	}
	        	Double secs = (Double)seconds;
	        	mediaobj.seek(secs.intValue());
	        	KonyApplication.getKonyLoggerInstance().log(1, "JSMediaLib", " EXIT voltmx.media."+methodName);
        	} else {
        		KonyApplication.getKonyLoggerInstance().log(1, "JSMediaLib", " EXIT voltmx.media."+methodName + "via exception seek position not passed");
        		throw new LuaError(100, "Error", "Seek Seconds not  passed to seek API");
        	}
        }else if ( internalMethodName =="releaseMedia" ) {
        	mediaobj.release();
        	KonyApplication.getKonyLoggerInstance().log(1, "JSMediaLib", " EXIT voltmx.media."+methodName);
        }else if ( internalMethodName =="setCallbacks" ) {
        	// If the second argument is missing or is not a table, the call does nothing. Each of
        	// the three callbacks may be nil or a Function and is passed on as found, nil
        	// included.
        	if(arg.length>1 && arg[1]!=null && (arg[1] instanceof LuaTable)) {    
	        	LuaTable mediaCallbacks = (LuaTable)arg[1];
	        	Object onProgressCallBack = mediaCallbacks.getTable("onProgressCallBack");
	        	Object onMediaCompleted = mediaCallbacks.getTable("onMediaCompleted");
	        	Object onMediaFailed = mediaCallbacks.getTable("onMediaFailed");
	        	if( onProgressCallBack != LuaNil.nil && !(onProgressCallBack instanceof Function)){
	        		throw new LuaError(100, "Error", "   Invalid onProgressCallBack  passed to setCallbacks,Expected:Type- Function"); 
	        	}
	        	 
	        	if( onMediaCompleted != LuaNil.nil && !(onMediaCompleted instanceof Function)){
	        		throw new LuaError(100, "Error", "  Invalid onMediaCompleted callback  passed to setCallbacks,Expected:Type-Function"); 
	        	}
	        	
	        	if( onMediaFailed != LuaNil.nil && !(onMediaFailed instanceof Function)){
	        		throw new LuaError(100, "Error", "Invalid onMediaFailed callback  passed to setCallbacks,Expected:Type-Function"); 
	        	}
	        	mediaobj.setCallbacks(onProgressCallBack, onMediaCompleted, onMediaFailed );
	         	KonyApplication.getKonyLoggerInstance().log(1, "JSMediaLib", " EXIT voltmx.media."+methodName);
        	}
        }
        return null;
    }

    /**
     * Builds the wrapper that later execute calls receive as their first argument.
     */
    public Object createInstance(Object[] initArgs, long id)
    {
        MediaPlayerWrapper mediaobj = new MediaPlayerWrapper(initArgs, id);
        return mediaobj;
    }
}
