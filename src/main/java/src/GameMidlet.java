package src;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

import unnamed.MainCanvas;

public class GameMidlet extends MIDlet {

    private static Display display;
    private MainCanvas gameCanvas;
    public static boolean soundEnabled;
    
    /**
     * Settings are read before the canvas is built, so soundEnabled already holds the stored value
     * when MainCanvas is constructed.
     */
    public GameMidlet(){
        loadSettings();
        gameCanvas = new MainCanvas(this);
        display = Display.getDisplay( this );
        display.setCurrent(this.gameCanvas);
    }
    
    public final void startApp() throws MIDletStateChangeException {
    }

    public final void pauseApp() { 	
    }
    
    /**
     * The sound flag is saved before notifyDestroyed, because the MIDlet is not expected to run
     * further after that call.
     */
    public final void destroyApp(boolean condition) {
    	    	
    	this.gameCanvas.battle = null;
    	this.gameCanvas = null;
    	GameMidlet.saveSettings();
    	this.notifyDestroyed();
    	System.gc();
    	return;
    }


    /**
     * The "zgSet" store holds one record of one byte: 1 for sound on, 0 for off. The first run
     * writes 1. Any other byte, or an exception, leaves soundEnabled as it was.
     */
    private static void loadSettings() {
        byte[] _buffer = new byte[1];
        try {          
            RecordStore _recordStore;
            _recordStore = RecordStore.openRecordStore("zgSet", true);
            if(_recordStore.getNumRecords() == 0){
                soundEnabled = true;
                _buffer[0] = 1;
                _recordStore.addRecord(_buffer, 0, _buffer.length);
            } else {
                // Record id 1 is the first record added to a new store.
                _buffer = _recordStore.getRecord(1);
                if (_buffer[0] == 1)
                    soundEnabled = true;
                else if (_buffer[0] == 0)
                    soundEnabled = false;
            }
            _recordStore.closeRecordStore();
        } catch (Exception e) {
            System.out.println("open set Rms is Error:");
            e.printStackTrace();
        }
    }

    /**
     * Overwrites record 1, or adds it if the store is empty, so these two methods keep the store
     * at a single record.
     */
    private static void saveSettings() {
        byte[] _buffer = new byte[1];
        try {          
            RecordStore _recordStore;
            _recordStore = RecordStore.openRecordStore("zgSet", true);
            _buffer[0] = soundEnabled ? (byte)1 : 0;
            if(_recordStore.getNumRecords() == 0){
                _recordStore.addRecord(_buffer, 0, _buffer.length);            	
            } else {
                _recordStore.setRecord(1, _buffer, 0, _buffer.length);
            }
            _recordStore.closeRecordStore();
        } catch (Exception e) {
            System.out.println("write set Rms is Error:");
            e.printStackTrace();
        }
    }


}
