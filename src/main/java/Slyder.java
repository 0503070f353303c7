/*
 * Application entry point. The constructor reads descriptor properties into static flags and a
 * forced screen size for the rest of the program, then builds the GameScreen, and startApp puts
 * that screen on the display. The static instance lets exitApp close the application from
 * anywhere.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Slyder extends MIDlet {

    public static String version;       
    public static String appName;   
    public static String vendor;
    public static boolean midp2;
    public static boolean fullScreen;
    public static boolean soundPresent;
    public static boolean softKeySwap;  
    public static boolean languageSelect;
    
    public static String unityExitLink; 
    public static String unityExitUrl;
    public static boolean soundDefault;
    public static boolean unityExitEnabled;
    
    
    public static Slyder instance;
    private GameScreen screen;
    
    public static int languageIndex;
    
    public static int forcedWidth;
    public static int forcedHeight;


    public Slyder(){
        
        // Must be set before the first getProperty call, which reads through instance.
        instance = this;        
        languageIndex = -1;
        version = getProperty("MIDlet-Version");
        appName = getProperty("MIDlet-Name");
        vendor = getProperty("MIDlet-Vendor");        
       
       
        // -1 means no forced size. It stays -1 when a property is absent or not a number, because
        // parseInt throws and the catch keeps the default.
        forcedWidth  = -1;
        forcedHeight = -1;
        try{
            forcedWidth = Integer.parseInt(getProperty("FORCEDSCREENWIDTH"));
        }catch(Exception e){
        }
        try{
            forcedHeight = Integer.parseInt(getProperty("FORCEDSCREENHEIGHT"));
        }catch(Exception e){
        }
        
              
        String midpVersion = getProperty("MicroEdition-Profile");
        
        if(midpVersion != null){
            // Only a profile starting with "MIDP-2.0" sets midp2; otherwise it stays false.
            if (midpVersion.startsWith("MIDP-2.0")) {
                midp2 = true;
            }
        }
        
        String softKeySwapValue = getProperty("SOFTKEYSWAP");
        if(softKeySwapValue != null){
         // Only Y or y enables it; any other value, or no value, leaves it false.
         if(softKeySwapValue.equals("Y") || softKeySwapValue.equals("y") ){
             softKeySwap = true;
         }            
        }
        String languageSelectValue = getProperty("LANGUAGESELECT");
        if(languageSelectValue != null){
         if(languageSelectValue.equals("Y") || languageSelectValue.equals("y") ){
             languageSelect = true;
         }
        }
        // Sound is present and on by default; only N or n turns each off.
        soundPresent = true;        
        String soundPresentValue = getProperty("SOUNDPRESENT");
        if(soundPresentValue != null){
         if(soundPresentValue.equals("N") || soundPresentValue.equals("n") ){
             soundPresent = false;
         }
        }
        
        soundDefault = true;
        String soundDefaultValue = getProperty("SOUNDDEFAULT");
        if(soundDefaultValue != null){
         if(soundDefaultValue.equals("N") || soundDefaultValue.equals("n") ){
             soundDefault = false;
         }
        }       
        
        
        // Both properties are read only on MIDP 2.0. The link is enabled only when both are
        // present and neither equals DISABLED in any letter case.
        if(midp2){
            unityExitLink = getProperty("UNITYEXITLINK");
            unityExitUrl = getProperty("UNITYEXITURL");
            if(unityExitLink != null && unityExitUrl != null){  
                if(!unityExitLink.toUpperCase().equals("DISABLED") && !unityExitUrl.toUpperCase().equals("DISABLED")){  
                    unityExitEnabled = true;
                }
            }
        }            
                 
        // Built after every flag has been read.
        screen = new GameScreen();        
    } 
    
    /**
     * Does nothing until the constructor has set instance.
     */
    public static void exitApp(){
        if(Slyder.instance != null){
            Slyder.instance.notifyDestroyed();
        }        
    }
    
    public final void startApp(){
                
        Display.getDisplay(this).setCurrent(screen);
    }

    public final void pauseApp(){}
    
    public final void destroyApp(boolean unconditional){}
    
    private static String getProperty(String key)
    {
        return instance.getAppProperty(key);        
    }
}
