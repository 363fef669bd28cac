/*
 * Starts the game and keeps one sound setting across runs. The constructor reads the setting from
 * a one-byte record store, then builds the MainCanvas and makes it the current display, while
 * startApp and pauseApp do nothing. destroyApp drops the canvas references, writes the setting
 * back and then ends the MIDlet.
 */
package src;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

import unnamed.MainCanvas;

public class GameMidlet extends MIDlet {

    private static Display display;
    private MainCanvas gameCanvas;
    /**
     * Read and written from other classes through this static field; it is true after a first run
     * because loadSettings stores 1 when the store is empty.
     */
    public static boolean soundEnabled;
    
    public GameMidlet(){
        // Runs before the canvas is built, so soundEnabled already holds the stored value when
        // MainCanvas is constructed.
        loadSettings();
        gameCanvas = new MainCanvas(this);
        display = Display.getDisplay( this );
        display.setCurrent(this.gameCanvas);
    }
    
    public final void startApp() throws MIDletStateChangeException {
    }

    public final void pauseApp() { 	
    }
    
    public final void destroyApp(boolean unconditional) {
    	    	
    	this.gameCanvas.battle = null;
    	this.gameCanvas = null;
    	GameMidlet.saveSettings();
    	this.notifyDestroyed();
    	System.gc();
    }


    /**
     * The setting lives in record 1 of the "zgSet" store; the first record added to a new store
     * gets ID 1. On any exception the message is printed and soundEnabled keeps its current value.
     */
    private static void loadSettings() {
        byte[] buffer = new byte[1];
        try {          
            RecordStore recordStore;
            recordStore = RecordStore.openRecordStore("zgSet", true);
            if(recordStore.getNumRecords() == 0){
                soundEnabled = true;
                buffer[0] = 1;
                recordStore.addRecord(buffer, 0, buffer.length);
            } else {
                buffer = recordStore.getRecord(1);
                // A stored byte other than 1 or 0 leaves soundEnabled unchanged.
                if (buffer[0] == 1)
                    soundEnabled = true;
                else if (buffer[0] == 0)
                    soundEnabled = false;
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
            System.out.println("open set Rms is Error:");
            e.printStackTrace();
        }
    }

    private static void saveSettings() {
        byte[] buffer = new byte[1];
        try {          
            RecordStore recordStore;
            recordStore = RecordStore.openRecordStore("zgSet", true);
            buffer[0] = soundEnabled ? (byte)1 : 0;
            // An empty store gets a new record and otherwise record 1 is overwritten, so the store
            // keeps a single record.
            if(recordStore.getNumRecords() == 0){
                recordStore.addRecord(buffer, 0, buffer.length);            	
            } else {
                recordStore.setRecord(1, buffer, 0, buffer.length);
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
            System.out.println("write set Rms is Error:");
            e.printStackTrace();
        }
    }


}
