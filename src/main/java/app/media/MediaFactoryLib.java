/*
 * Factory behind the scripting-side constructors that build media player and recorder objects.
 * execute checks the method name and the type of the first argument, and throws LuaError with code
 * 100 when that type is wrong. Otherwise it hands the whole argument array to
 * KonyJSVM.createJSObject under the Media or Record type name. The created object, or null, is
 * returned as the only element of a one-element array.
 */
package app.media;

import com.konylabs.android.KonyApplication;
import com.konylabs.api.io.KonyFile;
import com.konylabs.js.api.KonyJSObject;
import com.konylabs.libintf.JSLibrary;
import com.konylabs.vm.Function;
import com.konylabs.vm.LuaError;
import com.konylabs.vm.LuaNil;
import com.konylabs.vm.LuaTable;
import com.konylabs.vmintf.KonyJSVM;

/**
 * Definition of properties and methods of the Media Factory Lib.
 *
 */
final public class MediaFactoryLib extends JSLibrary {

	
	
	@Override
    public String getNameSpace() {
		return null;
    }
    
    public Object[] execute(String methodName, Object[] args) {
    	// Interning lets the later == tests against string literals match by identity, because
    	// literals are already interned; without it, an equal but separate string would match no
    	// branch, and the method would return an array holding null.
    	String internMethodName = methodName.intern();    	
    	KonyJSObject media = null;
    	KonyApplication.getKonyLoggerInstance().log(1, "JSMediaFactoryLib", " ENTER voltmx.media."+methodName);
    	if(internMethodName == "createFromFile"){
    		// Missing or empty arguments are not an error here: no object is created, the exit log
    		// still runs, and the caller gets an array holding null.
    		if (args == null || args.length==0 ){
    			media = null;
    		}
    		else 
    		if(args[0] == null || !(args[0] instanceof KonyFile)){
    			throw new LuaError(100, "Error", "Input is null or Invalid input type passed to createFromFile,Expected :Object of type KonyFile");
    		}
    		else
    		
    		media = (MediaPlayerWrapper) KonyJSVM.createJSObject("voltmx.media.Media", args);
    		
    		KonyApplication.getKonyLoggerInstance().log(1, "JSMediaFactoryLib", " EXIT voltmx.media."+methodName);
    		
    	}else
    	if(internMethodName == "createFromUri"){
    		if (args == null  	 || args.length==0 ){
    			media=null;
    		}else 
    		if(args[0] == null || !(args[0] instanceof String)){
    			throw new LuaError(100, "Error", "Input is null or Invalid input passed to createFromUri,Expected :Object of type String");
    		}else
    		media = (MediaPlayerWrapper) KonyJSVM.createJSObject("voltmx.media.Media", args);
    		KonyApplication.getKonyLoggerInstance().log(1, "JSMediaFactoryLib", " EXIT voltmx.media."+methodName);
    		
    	}else
    	if(internMethodName == "record"){
    		if (args == null  || args.length==0 ){
    			media=null;
    		}
    		else if(args[0] == null || !(args[0] instanceof KonyFile)){
    			throw new LuaError(100, "Error", "Input is null or Invalid input type passed to record,Expected:Type KonyFile");
    		}
    		else {
    		// The options table is optional; when it is present, onSuccess and onFailure may each
    		// be nil or a Function, and any other value throws before a recorder is created.
    		if(args.length>1 && args[1] != null && args[1] instanceof LuaTable) {
			LuaTable tab =(LuaTable)args[1];
			Object onSuccess = tab.getTable("onSuccess");
			Object onFailure = tab.getTable("onFailure");

			if(onSuccess != LuaNil.nil && !(onSuccess instanceof Function)){
				throw new LuaError(100, "Error", "onSuccesscallback is null or invalid callback object "
					+ " passed to record,Expected:Type Function ");
			}
		    
			if(onFailure != LuaNil.nil && !(onFailure instanceof Function)){
				throw new LuaError(100, "Error", "OnFailureCallback is null or invalid callback object "
					+ " passed to record,Expected:Type Function"); 
			}
    		}
    		media = (MediaRecorderWrapper) KonyJSVM.createJSObject("voltmx.media.Record", args);
    		}
    		KonyApplication.getKonyLoggerInstance().log(1, "JSMediaFactoryLib", " EXIT voltmx.media."+methodName);
    	}
            return new Object[] { media };
    }

	
}
