/*
 * Dispatches scripting calls on a recorder object to the MediaRecorderWrapper passed as the first
 * argument, in the same way as the player library and under the same voltmx.media namespace.
 * createInstance builds the recorder from its constructor arguments and id. execute then starts,
 * stops or releases it and always returns null, including when no recorder is passed.
 */
package app.media;

import com.konylabs.android.KonyApplication;
import com.konylabs.libintf.JSLibrary;

final public class RecordLib extends JSLibrary
{

    private static String[] methodNames = { "startRecording" , "stopRecording" , "releaseMedia" };
    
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

    public Object[] execute( String methodName, Object[] args ) 
    {
    	KonyApplication.getKonyLoggerInstance().log(1, "jSRecordLIb", " ENTER voltmx.media.record"+methodName );
        MediaRecorderWrapper audiorecorder = null;
        if (args != null && args.length != 0) {
        	// The cast assumes the first argument is a MediaRecorderWrapper. An unknown method
        	// name falls through every branch below and returns null without an exit log.
        	audiorecorder = (MediaRecorderWrapper) args[0];
        }
        
        if (audiorecorder == null) {
        	KonyApplication.getKonyLoggerInstance().log(1, "jSRecordLIb" , " EXIT voltmx.media.record"+methodName + " via recorder object is null");
            return null;
        }
        String interMethodName = methodName.intern();
        if (interMethodName == "startRecording") {
             audiorecorder.startRecording();
             KonyApplication.getKonyLoggerInstance().log(1, "jSRecordLIb", " EXIT voltmx.media.record"+methodName);
        }else  if (interMethodName == "stopRecording") {
             audiorecorder.stopRecording();
             KonyApplication.getKonyLoggerInstance().log(1, "jSRecordLIb", " EXIT voltmx.media.record"+methodName );
        }else  if (interMethodName == "releaseMedia") {
             audiorecorder.release();
             KonyApplication.getKonyLoggerInstance().log(1, "jSRecordLIb", " EXIT voltmx.media.record"+methodName );
        }
       
        return null;
    }

    /**
     * Builds the recorder object that execute later receives as its first argument.
     */
    public Object createInstance(Object[] initArgs, long id)
    {
        MediaRecorderWrapper jsmediaRecorderObj = new MediaRecorderWrapper(initArgs, id);
        return jsmediaRecorderObj;
    }
}
