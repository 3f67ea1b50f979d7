/*
 * Plain holder for a scan's settings and results, with public fields that callers set and read
 * directly. The class has no behaviour of its own, only field defaults.
 */
package dalbelia.idcard.android;

public class ScanParams {
    public byte[] imageData;
    public int pageIndex;
    
    /**
     * The region and rect fields start at zero and the int arrays start null until a caller
     * assigns them.
     */
    public int regionX;
    public int regionY;
    public int regionWidth;
    public int regionHeight;
    public int regionCount;
    public int[] regionRects;
    
    public int outputMode = 0;
    public int orientation = 0;
    public int rectLeft;
    public int rectTop;
    public int rectRight;
    public int rectBottom;
    /**
     * Defaults: threshold 2, with deskew and crop switched on.
     */
    public int threshold = 2;
    public boolean enableDeskew = true;
    public boolean enableCrop = true;
    /**
     * String fields start empty rather than null, so callers can use them without a null check.
     */
    public String languageCode = "";
    public String fontPath = "";
    public boolean enableLog = false;
    public String logPath = "";
    public boolean enableDebug = false;
    
    public String modelPath = "";
    public String licensePath = "";
    
    public String serialNumber = "";
    public String userName = "";
    public String companyName = "";
    public String deviceId = "";
    
    public int errorCode = 0;
    
    /**
     * resultCount is a separate field, and this class does not tie it to the length of
     * resultCodes.
     */
    public int[] resultCodes;
    public int resultCount;
    public String resultText = "";
    public int outputFormat;
    
    public boolean enableSound = false;
    public boolean enableVibrate = false;
    public boolean enableFlash = false;
    public int timeout = 0;
    
    public boolean enableFrontSide = false;
    public boolean enableBackSide = false;
    /**
     * Scale bounds default to 1 and 3, and nothing here checks their order.
     */
    public int minScale = 1;
    public int maxScale = 3;
    public String extraInfo = "";
}
