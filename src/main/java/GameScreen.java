/*
 * Runs a touch-and-key driven media player app with an age check and a registration form, one
 * frame per call to runFrame. Construction starts an intro phase in which loadStep loads resources
 * in ten steps while drawLoading shows progress. After that, the integer mode picks which screen
 * handler runs each frame: menu, welcome, player, info, age gate, registration, message or list
 * picker. setMode records where Back should return and resets initFrame so each handler can do
 * one-time setup on its first frame. The registration screen checks the entries, builds an XML
 * record from them, uploads it through the display object and reports the outcome on the message
 * screen.
 */
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;

/**
 * Holds all screen state as public fields that GameDisplay and the handlers below read and write
 * directly.
 */
public final class GameScreen
{
    public MainClass midlet;
    public GameDisplay display;
    public static StringTable stringTable;
    public StringTable fontTable;
    public ImageHolder[] sprites;
    public ImageHolder[] digitSprites;
    public ImageHolder[] buttonSprites;
    public ImageHolder[] menuSprites;
    public FlagHolder keyboardState;
    public long lastFrameTime;
    /**
     * Milliseconds added up from frameTime, wrapped back to 0 once it passes 1000.
     */
    public int elapsedTime;
    /**
     * Milliseconds since the previous frame, clamped to 0..100 by updateFrameTimer.
     */
    public int frameTime = 0;
    public int screenWidth;
    public int screenHeight;
    public int centerX;
    public int centerY;
    public int cornerWidth;
    public int cornerHeight;
    public int bottomY;
    /**
     * leftSlot and rightSlot index into digitSprites; drawFrame draws those images as the two
     * soft-key labels, and 0 draws no label.
     */
    public int leftSlot;
    public int rightSlot;
    /**
     * Chooses which message image runMessage shows (sprites[131 + messageIndex]) and where Back
     * goes from there: 0 bad date, 1 age check failed, 2 missing fields, 3 upload sent, 4 upload
     * failed.
     */
    public int messageIndex;
    public int frameCount;
    public int mode;
    /**
     * Screen that the menu's Back returns to, saved by setMode.
     */
    public int nextMode;
    /**
     * Static, so it keeps its value across GameScreen instances; loadStep advances it once per
     * call and stops at 9.
     */
    public static int loadPhase;
    /**
     * Per-mode frame counter that setMode resets to 0; handlers run their setup when it is 0, and
     * the age gate uses 2 to mean that the native date input is open.
     */
    public int initFrame;
    /**
     * Length of each track in seconds: runPlayer compares these against getElapsed()/1000000 and
     * trackTime/1000 and uses them to scale the progress slider.
     */
    public long[] trackDurations = {
        0x9fL, 0x66L, 0xa4L, 0x1fL, 0xd9L, 0x20L,
        0xa0L, 0x26L, 0x76L, 0xc4L
    };
    public boolean ageVerified;
    public static boolean isPaused;
    public int frameCounter;
    public boolean cursorBlink;
    /**
     * Holds a sprite index from 102 to 105 rather than a 0-based row, so row i of the menu is
     * selected when menuSelection - 102 == i.
     */
    public int menuSelection = 102;
    /**
     * Set while the welcome screen runs and cleared by the player, so that leaving registration
     * returns Back to whichever of the two was visited last.
     */
    public boolean inMenuSection = false;
    public int currentTrack = 0;
    public int trackCount = 10;
    /**
     * Player button under the cursor: -2 previous, -1 seek back, 0 play/pause, 1 seek forward, 2
     * next.
     */
    public int selectedButton;
    public boolean musicPlaying = false;
    /**
     * True while the player expects music to be playing; when it is true but the player reports
     * nothing playing, the track is treated as finished and the next one starts.
     */
    public boolean playRequested;
    public int trackTime;
    /**
     * Set during loading if seeking within the opened music works; without it the seek buttons are
     * hidden and progress is counted from trackTime.
     */
    public boolean seekable;
    public boolean seeking = false;
    /**
     * The STYLE_* values are indices into digitSprites that leftSlot and rightSlot select, so they
     * must stay within 1..11, the slots loaded in phase 8.
     */
    public static int STYLE_PLAIN = 1;
    public static int STYLE_FOCUS = 2;
    public static int STYLE_DIM = 3;
    public static int STYLE_ACCENT = 4;
    public static int STYLE_ERROR = 5;
    public static int STYLE_HEADER = 6;
    public static int STYLE_LIGHT = 7;
    public static int STYLE_SHADOW = 8;
    public static int STYLE_TITLE = 9;
    public static int STYLE_HIGHLIGHT = 10;
    public boolean okPressed;
    public boolean backPressed;
    public String firstName;
    public String surname;
    public String email;
    public String phoneNumber;
    public String birthDate;
    /**
     * Character buffers filled in place by the edit fields and read as zero-terminated strings; a
     * zero in slot 0 marks the field as empty.
     */
    public char[] firstNameChars;
    public char[] surnameChars;
    public char[] emailChars;
    public char[] phoneChars;
    /**
     * Eight digits in DDMMYYYY order plus a terminating zero, which is why it is allocated with
     * nine slots.
     */
    public char[] birthChars;
    /**
     * Registration row under focus, clamped to 0..10: 0 title, 1 first name, 2 surname, 3 email, 4
     * email opt-in, 5 phone, 6 SMS opt-in, 7 country, 8 birthday, 9 submit, 10 leave.
     */
    public int focusIndex = 0;
    /**
     * -1 means no title has been chosen yet; runRegistration then focuses the title row and sets
     * the value to 0.
     */
    public int titleIndex = -1;
    public int countryIndex = 0;
    public boolean emailOptIn = false;
    public boolean smsOptIn = false;
    public int pickerList;
    public boolean formError = false;
    /**
     * Unscaled y position of each registration row, indexed by focusIndex; every use passes it
     * through scale and adds the list scroll.
     */
    public int[] itemOffsets = {
        0x14, 0x78, 0xdc, 0x140, 0x1a4, 0x1e0, 0x244, 0x280,
        0x320, 0x41a, 0x44c
    };
    /**
     * Row to focus when registration is re-entered after a picker; -1 means the usual
     * first-empty-field rule applies.
     */
    public int pendingFocus = -1;
    public String xmlPayload;
    public boolean introPhase;

    /**
     * Builds the display helper and prepares it; resources are loaded later, one step per frame,
     * by loadStep.
     */
    public GameScreen()
    {
        introPhase = true;
        display = new GameDisplay(this);
        display.setup();
        display.reset();
    }

    public final boolean isDateFormatValid()
    {
        // Each char minus 48 turns an ASCII digit into its value, so '1','5' gives 1*10 + 5 = 15.
        int day = (birthChars[0] - 48) * 10 + (birthChars[1] - 48);
        if(day < 1 || day > 31)
            return false;
        int month = (birthChars[2] - 48) * 10 + (birthChars[3] - 48);
        if(month < 0 || month > 12)
            return false;
        // Four digits make the year, for example '1','9','9','0' gives 1990.
        int year = (birthChars[4] - 48) * 1000 + (birthChars[5] - 48) * 100 + (birthChars[6] - 48) * 10 + (birthChars[7] - 48);
        if(year < 1900 || year > 2010)
            return false;
        else
            return true;
    }

    public final boolean isAdult()
    {
        // Reduces the date to a rough day count using 30-day months and 365-day years: 15/03/1990
        // gives 15 + 3*30 + 1990*365 = 726455.
        int birthDate = (birthChars[0] - 48) * 10 + (birthChars[1] - 48) + ((birthChars[2] - 48) * 10 + (birthChars[3] - 48)) * 30 + ((birthChars[4] - 48) * 1000 + (birthChars[5] - 48) * 100 + (birthChars[6] - 48) * 10 + (birthChars[7] - 48)) * 365;
        Calendar today = Calendar.getInstance();
        // Today goes through the same formula; Calendar.MONTH is 0-based, hence the +1 so both
        // sides count months the same way.
        int todayDate = today.get(Calendar.DAY_OF_MONTH) + (today.get(Calendar.MONTH) + 1) * 30 + today.get(Calendar.YEAR) * 365;
        // about 18 years counted in days
        int requiredAge = 6570;
        // Passes only when the birth count is strictly below today minus 6570 (18 * 365), so
        // someone exactly at the limit by this count fails.
        if(todayDate - requiredAge > birthDate)
            return true;
        else
            return false;
    }

    public final void setMode(int newMode)
    {
        // Leaving any screen other than registration stores that screen as the Back target;
        // leaving registration instead goes back to welcome (2) or player (3), depending on which
        // of them was shown last.
        if(mode != 6)
        {
            nextMode = mode;
        } else
        if(inMenuSection)
            nextMode = 2;
        else
            nextMode = 3;
        mode = newMode;
        // Resetting initFrame makes the new mode's handler repeat its one-time setup on its next
        // frame.
        initFrame = 0;
    }

    /**
     * Scales layout numbers by 3/4 using integer math, for example 100 becomes 75 and 34 becomes
     * 25.
     */
    public final int scale(int value)
    {
        return (value * 3) / 4;
    }

    /**
     * Builds the whole upload document into xmlPayload, one appendXml call per element; the text
     * fields are refreshed from the char buffers first, so it must run after editing is finished.
     */
    public final void buildXmlPayload()
    {
        // Starts empty because appendXml only ever appends.
        xmlPayload = "";
        String title = "";
        // titleIndex follows the order of the title picker list; any value outside 0..3 leaves the
        // title empty.
        switch(titleIndex)
        {
        case 0: // '\0'
            title = "Mr";
            break;

        case 1: // '\001'
            title = "Mrs";
            break;

        case 2: // '\002'
            title = "Miss";
            break;

        case 3: // '\003'
            title = "Ms";
            break;
        }
        firstName = display.toStr(firstNameChars);
        surname = display.toStr(surnameChars);
        // Reorders DDMMYYYY into YYYY-MM-DD, for example 15031990 becomes 1990-03-15.
        birthDate = (new StringBuffer()).append("").append(birthChars[4]).append(birthChars[5]).append(birthChars[6]).append(birthChars[7]).append("-").append(birthChars[2]).append(birthChars[3]).append("-").append(birthChars[0]).append(birthChars[1]).toString();
        email = display.toStr(emailChars);
        phoneNumber = display.toStr(phoneChars);
        // The same countryIndex row is read with selectors 2 and 3 to get the country code and the
        // promo code; each decode overwrites stringTable.buffer, so it is copied to a String
        // before the next decode.
        stringTable.decodeString(countryIndex, 2);
        String country = display.toStr(stringTable.buffer);
        stringTable.decodeString(countryIndex, 3);
        String promo = display.toStr(stringTable.buffer);
        Calendar clk = Calendar.getInstance();
        clk.setTime(new Date());
        int year = clk.get(Calendar.YEAR);
        int month = clk.get(Calendar.MONTH) + 1;
        int day = clk.get(Calendar.DAY_OF_MONTH);
        // Calendar.HOUR runs 0..11, and AM_PM is 0 or 1, so adding 12 for PM gives a 24-hour
        // value: 3 PM becomes 15.
        int hour = clk.get(Calendar.HOUR) + 12 * clk.get(Calendar.AM_PM);
        int min = clk.get(Calendar.MINUTE);
        int sec = clk.get(Calendar.SECOND);
        // Each field below 10 gets a leading zero, so 5 March at 9:07:03 becomes
        // 2024-03-05T09:07:03Z for a year of 2024.
        String stamp = (new StringBuffer()).append("").append(year).append("-").toString();
        if(month < 10)
            stamp = (new StringBuffer()).append(stamp).append("0").toString();
        stamp = (new StringBuffer()).append(stamp).append(month).append("-").toString();
        if(day < 10)
            stamp = (new StringBuffer()).append(stamp).append("0").toString();
        stamp = (new StringBuffer()).append(stamp).append(day).append("T").toString();
        if(hour < 10)
            stamp = (new StringBuffer()).append(stamp).append("0").toString();
        stamp = (new StringBuffer()).append(stamp).append(hour).append(":").toString();
        if(min < 10)
            stamp = (new StringBuffer()).append(stamp).append("0").toString();
        stamp = (new StringBuffer()).append(stamp).append(min).append(":").toString();
        if(sec < 10)
            stamp = (new StringBuffer()).append(stamp).append("0").toString();
        stamp = (new StringBuffer()).append(stamp).append(sec).append("Z").toString();
        appendXml("<?xml version=\"1.0\" encoding=\"UTF-8\" ?> ");
        appendXml("<ConsumerExtract>");
        appendXml("<FileHeader>");
        appendXml((new StringBuffer()).append("<FileDate>").append(stamp).append("</FileDate>").toString());
        appendXml("<ProxyAppID>YOUR_APP_ID</ProxyAppID>");
        appendXml("<NumberOfRecords>1</NumberOfRecords>");
        appendXml("</FileHeader>");
        appendXml("<Consumer>");
        appendXml((new StringBuffer()).append("<Title>").append(title).append("</Title>").toString());
        // Free-text fields go through escapeXml so that &, <, > and " in user input do not break
        // the markup; the title, date and table values are written as they are.
        appendXml((new StringBuffer()).append("<FirstName>").append(escapeXml(firstName)).append("</FirstName>").toString());
        appendXml((new StringBuffer()).append("<LastName>").append(escapeXml(surname)).append("</LastName>").toString());
        appendXml((new StringBuffer()).append("<DOB>").append(birthDate).append("</DOB>").toString());
        appendXml("<Address>");
        appendXml((new StringBuffer()).append("<CountryCode>").append(country).append("</CountryCode>").toString());
        appendXml("</Address>");
        appendXml((new StringBuffer()).append("<EmailAddress>").append(escapeXml(email)).append("</EmailAddress>").toString());
        appendXml("<Phone>");
        appendXml((new StringBuffer()).append("<PhoneNumber>").append(escapeXml(phoneNumber)).append("</PhoneNumber>").toString());
        appendXml("<PhoneType>3</PhoneType>");
        appendXml("</Phone>");
        appendXml((new StringBuffer()).append("<PromoCode>").append(promo).append("</PromoCode>").toString());
        appendXml("<OptInPreference>");
        appendXml("<BrandID>10</BrandID>");
        appendXml("<CommChannelID>1</CommChannelID>");
        // Each opt-in is sent as 1 when ticked and 2 when not, once for channel 1 (email) and once
        // for channel 2 (SMS).
        if(emailOptIn)
            appendXml("<ConsumerResponse>1</ConsumerResponse>");
        else
            appendXml("<ConsumerResponse>2</ConsumerResponse>");
        appendXml("</OptInPreference>");
        appendXml("<OptInPreference>");
        appendXml("<BrandID>10</BrandID>");
        appendXml("<CommChannelID>2</CommChannelID>");
        if(smsOptIn)
            appendXml("<ConsumerResponse>1</ConsumerResponse>");
        else
            appendXml("<ConsumerResponse>2</ConsumerResponse>");
        appendXml("</OptInPreference>");
        appendXml("<CreatedTime></CreatedTime>");
        appendXml("</Consumer>");
        appendXml("</ConsumerExtract>");
    }

    // Escapes characters that would break the XML markup
    private static String escapeXml(String value)
    {
        if(value == null)
            return value;
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < value.length(); i++)
        {
            char ch = value.charAt(i);
            if(ch == '&')
                sb.append("&amp;");
            else if(ch == '<')
                sb.append("&lt;");
            else if(ch == '>')
                sb.append("&gt;");
            else if(ch == '"')
                sb.append("&quot;");
            else
                sb.append(ch);
        }
        return sb.toString();
    }

    public final void appendXml(String line)
    {
        // Every line is followed by a carriage return, so the payload is a sequence of
        // CR-separated lines.
        xmlPayload = (new StringBuffer()).append(xmlPayload).append(line).append('\r').toString();
    }

    public final void updateFrameTimer()
    {
        // Called once per frame after the intro; it measures real time since the previous call and
        // then restores the view clip.
        frameCount++;
        long now = System.currentTimeMillis();
        frameTime = (int)(now - lastFrameTime);
        // A negative gap (the clock went backwards) counts as 0 and a long stall is capped at 100
        // ms, so one slow frame cannot make a timer jump too far.
        if(frameTime < 0)
            frameTime = 0;
        if(frameTime > 100)
            frameTime = 100;
        lastFrameTime = now;
        elapsedTime += frameTime;
        // Works as a rough one-second cycle: for example 980 + 40 becomes 1020, which is reset to
        // 0 rather than carried over.
        if(elapsedTime > 1000)
            elapsedTime = 0;
        GameDisplay.setClip(display.viewX, display.viewY, display.viewWidth, display.height);
    }

    /**
     * Performs one loading step per call and returns true only at the last step; runFrame calls it
     * each intro frame so the progress bar can be drawn between steps.
     */
    public final boolean loadStep()
    {
        switch(loadPhase)
        {
        case 0: // '\0'
            // The layout is computed first here and again at the end, because later screens need
            // cornerHeight, which only the next lines can measure.
            updateLayout();
            // Drops any earlier table and asks for garbage collection before loading the new one,
            // keeping peak memory lower on a small device.
            stringTable = null;
            System.gc();
            stringTable = new StringTable(display);
            stringTable.load("/h5");
            stringTable.readIndex();
            fontTable = new StringTable(display);
            fontTable.load("/d1");
            // The font table is handed to the display and the local reference cleared, so the
            // display becomes the only holder of it.
            display.setFont(null, fontTable, 0);
            fontTable = null;
            display.background = new ImageHolder("/l1");
            sprites = new ImageHolder[140];
            sprites[31] = new ImageHolder("/k2");
            // The bottom bar's height and width come from this corner image; bottomY, the soft-key
            // touch areas and many layouts depend on them.
            cornerWidth = sprites[31].getWidth();
            cornerHeight = sprites[31].getHeight();
            sprites[32] = new ImageHolder("/l2");
            sprites[6] = new ImageHolder("/g1");
            sprites[2] = new ImageHolder("/i2");
            sprites[0] = new ImageHolder("/b1");
            sprites[1] = new ImageHolder("/h2");
            sprites[110] = new ImageHolder("/m1");
            sprites[111] = new ImageHolder("/n1");
            sprites[40] = new ImageHolder("/p1");
            sprites[41] = new ImageHolder("/o1");
            break;

        case 1: // '\001'
            // Text buffers get one slot more than the longest input editField accepts (31, 127,
            // 15, 8), leaving room for the terminating zero.
            firstNameChars = new char[32];
            surnameChars = new char[32];
            emailChars = new char[128];
            phoneChars = new char[16];
            birthChars = new char[9];
            sprites[3] = new ImageHolder("/g2");
            sprites[5] = new ImageHolder("/f1");
            break;

        case 2: // '\002'
            sprites[30] = new ImageHolder("/j2");
            sprites[70] = new ImageHolder("/e1");
            break;

        case 3: // '\003'
            sprites[42] = new ImageHolder("/i5");
            sprites[43] = new ImageHolder("/h1");
            sprites[44] = new ImageHolder("/a1");
            sprites[51] = new ImageHolder("/h3");
            break;

        case 4: // '\004'
            sprites[60] = new ImageHolder("/d2");
            sprites[61] = new ImageHolder("/q1");
            sprites[62] = new ImageHolder("/s1");
            sprites[63] = new ImageHolder("/e2");
            sprites[65] = new ImageHolder("/b2");
            sprites[66] = new ImageHolder("/t1");
            sprites[67] = new ImageHolder("/r1");
            sprites[68] = new ImageHolder("/c2");
            sprites[69] = new ImageHolder("/a2");
            buttonSprites = new ImageHolder[6];
            buttonSprites[0] = new ImageHolder("/e3");
            buttonSprites[1] = new ImageHolder("/d3");
            buttonSprites[2] = new ImageHolder("/f3");
            buttonSprites[3] = new ImageHolder("/c3");
            buttonSprites[4] = new ImageHolder("/g3");
            buttonSprites[5] = new ImageHolder("/b3");
            sprites[95] = new ImageHolder("/i3");
            sprites[96] = new ImageHolder("/s2");
            sprites[97] = new ImageHolder("/t2");
            sprites[98] = new ImageHolder("/a3");
            sprites[10] = new ImageHolder("/n4");
            sprites[11] = new ImageHolder("/m4");
            break;

        case 5: // '\005'
            menuSprites = new ImageHolder[21];
            menuSprites[0] = new ImageHolder("/j4");
            menuSprites[1] = new ImageHolder("/f4");
            menuSprites[2] = new ImageHolder("/p3");
            menuSprites[3] = new ImageHolder("/q3");
            menuSprites[4] = new ImageHolder("/e4");
            menuSprites[5] = new ImageHolder("/k3");
            menuSprites[6] = new ImageHolder("/t3");
            menuSprites[7] = new ImageHolder("/c4");
            menuSprites[8] = new ImageHolder("/l3");
            menuSprites[9] = new ImageHolder("/s3");
            menuSprites[10] = new ImageHolder("/n3");
            menuSprites[11] = new ImageHolder("/g4");
            menuSprites[12] = new ImageHolder("/o3");
            menuSprites[13] = new ImageHolder("/r3");
            menuSprites[14] = new ImageHolder("/a4");
            menuSprites[15] = new ImageHolder("/b4");
            menuSprites[16] = new ImageHolder("/d4");
            menuSprites[17] = new ImageHolder("/m3");
            menuSprites[18] = new ImageHolder("/h4");
            menuSprites[19] = new ImageHolder("/i4");
            menuSprites[20] = new ImageHolder("/j3");
            break;

        case 6: // '\006'
            sprites[130] = new ImageHolder("/c1");
            sprites[131] = new ImageHolder("/j1");
            sprites[132] = new ImageHolder("/k1");
            sprites[133] = new ImageHolder("/i1");
            sprites[134] = new ImageHolder("/l4");
            sprites[135] = new ImageHolder("/k4");
            sprites[100] = new ImageHolder("/m2");
            sprites[101] = new ImageHolder("/n2");
            break;

        case 7: // '\007'
            sprites[102] = new ImageHolder("/o2");
            sprites[103] = new ImageHolder("/p2");
            sprites[104] = new ImageHolder("/q2");
            sprites[105] = new ImageHolder("/r2");
            break;

        case 8: // '\b'
            digitSprites = new ImageHolder[15];
            digitSprites[1] = new ImageHolder("/d5");
            digitSprites[2] = new ImageHolder("/b5");
            digitSprites[3] = new ImageHolder("/p4");
            digitSprites[4] = new ImageHolder("/t4");
            digitSprites[5] = new ImageHolder("/c5");
            digitSprites[6] = new ImageHolder("/e5");
            digitSprites[7] = new ImageHolder("/s4");
            digitSprites[8] = new ImageHolder("/a5");
            digitSprites[9] = new ImageHolder("/f5");
            digitSprites[10] = new ImageHolder("/r4");
            digitSprites[11] = new ImageHolder("/q4");
            sprites[50] = new ImageHolder("/o4");
            break;

        case 9: // '\t'
            display.openMusic("/g5");
            // Tests seeking by jumping to five seconds before the end of track 0; the position is
            // given in microseconds, so seconds are multiplied by 1000000.
            seekable = display.trySeek((trackDurations[0] - 5L) * 1000000L);
            // A stored profile holds a flag followed by the eight birth-date digits; if one
            // exists, the age gate is skipped and the date is filled in again.
            if(display.openRecord("profile"))
            {
                ageVerified = display.readFlag();
                for(int i = 0; i < 8; i++)
                    birthChars[i] = (char)display.readByte();

                display.closeRecord();
            }
            updateLayout();
            // Returns without incrementing, so loadPhase stays at 9 and runFrame ends the intro.
            return true;
        }
        loadPhase++;
        return false;
    }

    public final void updateLayout()
    {
        // Recomputes the screen-derived positions; call it after cornerHeight is known or bottomY
        // will be off.
        screenWidth = display.width;
        screenHeight = display.height;
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        bottomY = screenHeight - cornerHeight;
    }

    public final void drawFrame()
    {
        // Tiles the bar image from half a corner width in from each edge, leaving room for the
        // corner pieces.
        for(int x = cornerWidth / 2; x < screenWidth - cornerWidth / 2; x += sprites[32].getWidth())
            sprites[32].draw(x, bottomY, 0);

        // The corner image is clipped to its left half at the left edge and to its right half at
        // the right edge, so one image serves both corners.
        GameDisplay.setClip(0, bottomY, cornerWidth / 2, cornerHeight);
        sprites[31].draw(0, bottomY, 0);
        GameDisplay.setClip(screenWidth - cornerWidth / 2, bottomY, cornerWidth / 2, cornerHeight);
        sprites[31].draw(screenWidth, bottomY, 24);
        // Restores the full-screen clip before the soft-key labels are drawn.
        clearScreen();
        int barY = screenHeight - 24;
        // Each soft key is drawn only when its slot is non-zero; the label image from digitSprites
        // sits 24 pixels above the bottom, 80 pixels in from its side.
        if(leftSlot != 0)
        {
            sprites[50].draw(80, screenHeight, 33);
            digitSprites[leftSlot].draw(80, barY, 3);
        }
        if(rightSlot != 0)
        {
            int rx = screenWidth - 80;
            sprites[50].draw(rx, screenHeight, 33);
            digitSprites[rightSlot].draw(rx, barY, 3);
        }
    }

    /**
     * Despite its name it only resets the clip to the whole screen, and it is called after each
     * clipped draw so that later drawing is not cut off.
     */
    public final void clearScreen()
    {
        GameDisplay.setClip(0, 0, screenWidth, screenHeight);
    }

    public final void drawCenterLogo()
    {
        sprites[0].draw(centerX, centerY, 3);
    }

    public final void drawBackButton()
    {
        int w = sprites[1].getWidth();
        int h = sprites[1].getHeight();
        sprites[1].draw(screenWidth - w * 2, h / 2, 0);
    }

    public final void drawPlainBack()
    {
        int w = sprites[1].getWidth();
        int h = sprites[1].getHeight();
        sprites[1].draw(screenWidth - w * 2, 0, 0);
    }

    /**
     * Runs one frame: the intro loads resources, and afterwards input is read, the current mode's
     * handler runs and the bottom bar is drawn last so it stays on top.
     */
    public final void runFrame()
    {
        display.setViewport(0, 0, display.width, display.bottomEdge);
        if(introPhase)
        {
            display.timeStep = 200L;
            // During the intro, setMode(0) runs every frame, which keeps initFrame at 0 until the
            // real first screen is chosen below.
            setMode(0);
            if(loadStep())
                introPhase = false;
            // Picks the first screen every intro frame: welcome when a stored profile said the age
            // check passed, otherwise the age gate.
            if(loadPhase > 0)
            {
                drawLoading();
                if(ageVerified)
                    setMode(2);
                else
                    setMode(5);
            }
            return;
        }
        updateFrameTimer();
        frameCounter++;
        cursorBlink = frameCounter % 4 < 2;
        clearScreen();
        // Both flags are cleared here and then set again only by handleSoftKeys, so a press counts
        // for this frame only.
        backPressed = false;
        okPressed = false;
        handleSoftKeys();
        switch(mode)
        {
        case 1: // '\001'
            runMenu();
            break;

        case 2: // '\002'
            runWelcome();
            // Modes 2 and 3 record which of them ran last; setMode reads this when leaving
            // registration.
            inMenuSection = true;
            break;

        case 3: // '\003'
            runPlayer();
            inMenuSection = false;
            break;

        case 4: // '\004'
            runInfo();
            break;

        case 5: // '\005'
            // The age gate and registration return false while a native input screen has the
            // display; the frame then ends without drawing the bottom bar.
            if(!runAgeGate())
                return;
            break;

        case 6: // '\006'
            if(!runRegistration())
                return;
            break;

        case 7: // '\007'
            drawCenterLogo();
            runMessage();
            break;

        case 8: // '\b'
            runPicker();
            break;
        }
        drawFrame();
    }

    // Loading screen with a progress bar that advances with each load phase
    public final void drawLoading()
    {
        int bdiameter = sprites[111].getHeight();
        int lh = sprites[1].getHeight();
        drawCenterLogo();
        sprites[40].draw(centerX, centerY, 33);
        sprites[1].draw(centerX, centerY + lh, 17);
        sprites[111].draw(centerX, centerY + lh * 2 + 5, 17);
        int width = sprites[110].getWidth();
        // The bar moves one ninth of the image width per phase, scaled by 1000 to keep the
        // division precise: at phase 3 with a 90-pixel image, x = centerX - 90 + (10000 * 3) /
        // 1000 = centerX - 60.
        int xoff = (width * 1000) / 9;
        int x = centerX - width;
        if(loadPhase < 10)
            x += (xoff * loadPhase) / 1000;
        int rely = ((centerY + lh * 2 + bdiameter / 2) - 2) + 5;
        rely -= 2;
        // The clip shows only a window of the sliding image, so the bar looks like it fills up as
        // the image moves right.
        GameDisplay.setClip(centerX - width / 2, 0, centerX + width / 2, screenHeight);
        sprites[110].draw(x, rely, 17);
        clearScreen();
        int y = centerY + lh * 2 + bdiameter / 2 + 40;
        sprites[41].draw(centerX, y, 17);
    }

    /**
     * Shows the four-item main menu; selection comes from OK, a touch on a row, or a key press,
     * and leads to the player, info, registration or exit.
     */
    public final void runMenu()
    {
        if(initFrame == 0)
        {
            display.clearInput();
            initFrame++;
        }
        drawCenterLogo();
        leftSlot = STYLE_PLAIN;
        rightSlot = STYLE_DIM;
        musicPlaying = false;
        if(backPressed)
            setMode(nextMode);
        boolean select = false;
        int rowWidth = 0;
        int rowHeight = 0;
        if(display.pendingAction == 5 || okPressed)
            select = true;
        // Space between the menu top at 155 and the bottom bar is shared out among four rows, with
        // no more than 58 pixels each; for example a height of 640 with a 40-pixel bar leaves 445,
        // and 445 / 4 = 111, so 58 is kept.
        int menuHeight = (screenHeight - 155) - cornerHeight;
        int spacing = 58;
        if(spacing > menuHeight / 4)
            spacing = menuHeight / 4;
        int itemHeight = sprites[102].getHeight();
        itemHeight *= 2;
        for(int i = 0; i < 4; i++)
        {
            int iy = 155 + i * spacing;
            int ih = sprites[i + 102].getWidth();
            int ix = 20;
            rowWidth = ix + ih + sprites[100].getWidth() * 2;
            rowHeight = itemHeight;
            // Each row's touch area is centred on its y, spans from the left edge past the label
            // and is twice the label height, and a touch both selects and activates the row.
            if(display.isPressed(0, iy - rowHeight / 2, rowWidth, rowHeight))
            {
                menuSelection = 102 + i;
                select = true;
            }
        }

        // Action 4 moves down and action 3 moves up, with the selection held between 102 and 105.
        if(display.pendingAction == 4)
        {
            if(menuSelection < 105)
                menuSelection++;
        }
        if(display.pendingAction == 3)
        {
            if(menuSelection > 102)
                menuSelection--;
        }
        if(select)
            switch(menuSelection)
            {
            case 102: // 'f'
                setMode(3);
                break;

            case 103: // 'g'
                setMode(4);
                break;

            case 104: // 'h'
                // Clearing the title makes runRegistration start on the title row, as it does for
                // a fresh form.
                titleIndex = -1;
                setMode(6);
                break;

            case 105: // 'i'
                midlet.notifyDestroyed();
                break;
            }
        drawTitle();
        int index = 0;
        for(int i = 0; i < 4; i++)
        {
            int iy = 155 + index * spacing;
            if(i == menuSelection - 102)
                sprites[101].draw(0, iy, 6);
            sprites[100].draw(20, iy, 6);
            int ix = 20 + sprites[100].getWidth() * 2;
            // Each label is drawn twice, with the clip split 14 pixels from its left edge, and the
            // clip is reset afterwards.
            GameDisplay.setClip(ix, 0, 14, screenHeight);
            sprites[index + 102].draw(ix, iy, 6);
            GameDisplay.setClip(ix + 14, 0, (screenWidth - ix) - 14, screenHeight);
            sprites[i + 102].draw(ix, iy, 6);
            GameDisplay.setClip(0, 0, screenWidth, screenHeight);
            index++;
        }

        drawBackButton();
    }

    public final void drawTitle()
    {
        sprites[42].draw(20, 8, 0);
        sprites[43].draw(20, 50, 0);
    }

    /**
     * Draws the player and handles its five buttons; touch presses are turned into the same action
     * and key codes that hardware keys produce, so one set of checks below handles both.
     */
    public final void runPlayer()
    {
        // The first frame starts currentTrack from the beginning and resets seek state with the
        // cursor on play/pause.
        if(initFrame == 0)
        {
            display.playTrack(currentTrack, 0, false);
            playRequested = true;
            seeking = false;
            selectedButton = 0;
            initFrame++;
        }
        drawCenterLogo();
        boolean largeScreen = true;
        // Screens shorter than 510 pixels skip the title graphic, and the track label moves up by
        // 77 pixels.
        if(screenHeight < 510)
            largeScreen = false;
        int arrowH = sprites[98].getHeight();
        if(largeScreen)
            drawTitle();
        int sy = 14;
        if(largeScreen)
            sy += 77;
        // track titles are stacked 14 pixels apart in one image
        int labelW = sprites[51].getWidth();
        // Picks track n's title from a tall strip by shifting the image up n * 14 pixels inside a
        // 14-pixel-high clip.
        int yoff = currentTrack * 14;
        GameDisplay.setClip(20, sy, 20 + labelW, 14);
        sprites[51].draw(20, sy - yoff, 0);
        clearScreen();
        sy += 24;
        GameDisplay.setColor(0);
        GameDisplay.fillRect(0, sy, screenWidth, sprites[5].getHeight());
        sprites[5].draw(centerX, sy, 17);
        int barY = screenHeight - cornerHeight - arrowH;
        sprites[98].draw(centerX, barY, 17);
        int sliderCenterY = barY + arrowH / 2;
        int trackX = screenWidth - 20 - sprites[97].getWidth();
        sprites[97].draw(trackX, sliderCenterY, 6);
        int trackW = sprites[96].getWidth();
        int sliderPos = 0;
        if(seekable)
        {
            // Slider offset = elapsed seconds * slider width / track length, for example 30 s of a
            // 120 s track on a 200-pixel slider gives 50.
            long segment = trackDurations[currentTrack];
            long elapsed = display.getElapsed() / 1000000;
            sliderPos = (int)((elapsed * trackW) / segment);
        }
        if(!seekable)
        {
            long segment = trackDurations[currentTrack];
            // Without seeking, progress comes from trackTime, which counts in thousandths and is
            // divided by 1000 to give seconds.
            long elapsed = trackTime / 1000;
            sliderPos = (int)((elapsed * trackW) / segment);
        }
        // The thumb is clamped to the slider's width so it cannot leave the slider, even when
        // elapsed time runs past the listed length.
        int thumbX = (trackX - trackW) + display.clamp(sliderPos, 0, trackW);
        thumbX += 6;
        GameDisplay.setClip(trackX, 0, trackX + trackW, screenHeight);
        sprites[96].draw(thumbX, sliderCenterY, 6);
        clearScreen();
        int span = trackX - 40;
        int cx = 20 + span / 2;
        int space = span / 4;
        // Button spacing is a quarter of the free width, at most 48 pixels; the hit boxes are one
        // spacing wide and as tall as the arrow image.
        if(space > 48)
            space = 48;
        int half = space / 2;
        int halfH = arrowH / 2;
        if(musicPlaying)
            buttonSprites[0].draw(cx, sliderCenterY, 3);
        if(!musicPlaying)
            buttonSprites[1].draw(cx, sliderCenterY, 3);
        if(selectedButton == 0)
            sprites[95].draw(cx, sliderCenterY, 3);
        // A touch press sets pendingAction 5 (activate once), while a release sets pressedKey 5,
        // which the seek buttons read as held.
        if(display.isPressed(cx - half, sliderCenterY - halfH, half * 2, halfH * 2))
        {
            selectedButton = 0;
            display.pendingAction = 5;
        }
        if(display.wasReleased(cx - half, sliderCenterY - halfH, half * 2, halfH * 2))
        {
            selectedButton = 0;
            display.pressedKey = 5;
        }
        if(seekable)
        {
            buttonSprites[4].draw(cx - space, sliderCenterY, 3);
            if(selectedButton == -1)
                sprites[95].draw(cx - space, sliderCenterY, 3);
            if(display.isPressed(cx - space - half, sliderCenterY - halfH, half * 2, halfH * 2))
            {
                selectedButton = -1;
                display.pendingAction = 5;
            }
            if(display.wasReleased(cx - space - half, sliderCenterY - halfH, half * 2, halfH * 2))
            {
                selectedButton = -1;
                display.pressedKey = 5;
            }
        }
        if(seekable)
        {
            buttonSprites[5].draw(cx + space, sliderCenterY, 3);
            if(selectedButton == 1)
                sprites[95].draw(cx + space, sliderCenterY, 3);
            if(display.isPressed((cx + space) - half, sliderCenterY - halfH, half * 2, halfH * 2))
            {
                selectedButton = 1;
                display.pendingAction = 5;
            }
            if(display.wasReleased((cx + space) - half, sliderCenterY - halfH, half * 2, halfH * 2))
            {
                selectedButton = 1;
                display.pressedKey = 5;
            }
            // With seek buttons shown, previous and next move out to twice the spacing so all five
            // fit.
            space *= 2;
        }
        buttonSprites[2].draw(cx - space, sliderCenterY, 3);
        if(selectedButton == -2)
            sprites[95].draw(cx - space, sliderCenterY, 3);
        if(display.isPressed(cx - space - half, sliderCenterY - halfH, half * 2, halfH * 2))
        {
            selectedButton = -2;
            display.pendingAction = 5;
        }
        if(display.wasReleased(cx - space - half, sliderCenterY - halfH, half * 2, halfH * 2))
        {
            selectedButton = -2;
            display.pressedKey = 5;
        }
        buttonSprites[3].draw(cx + space, sliderCenterY, 3);
        if(selectedButton == 2)
            sprites[95].draw(cx + space, sliderCenterY, 3);
        if(display.isPressed((cx + space) - half, sliderCenterY - halfH, half * 2, halfH * 2))
        {
            selectedButton = 2;
            display.pendingAction = 5;
        }
        if(display.wasReleased((cx + space) - half, sliderCenterY - halfH, half * 2, halfH * 2))
        {
            selectedButton = 2;
            display.pressedKey = 5;
        }
        if(largeScreen)
            drawBackButton();
        else
            drawPlainBack();
        musicPlaying = display.isMusicPlaying();
        if(seeking)
            display.drawChar('>', 180, 10);
        // Once the held seek key is released, playback starts again from wherever seeking left the
        // position.
        if(seeking && display.pressedKey != 5)
        {
            display.startMusic();
            playRequested = true;
            musicPlaying = true;
            seeking = false;
        }
        // Without seek buttons, left and right move by 2, so from 0 one left press lands on -2
        // (previous) directly.
        int dec = 1;
        if(!seekable)
            dec = 2;
        if(display.pendingAction == 1 && selectedButton > -2)
            selectedButton -= dec;
        if(display.pendingAction == 2 && selectedButton < 2)
            selectedButton += dec;
        if(musicPlaying)
            trackTime += display.timeStep;
        if(display.pendingAction == 5 && selectedButton == 0)
            if(musicPlaying)
            {
                display.stopMusic();
                musicPlaying = false;
                playRequested = false;
            } else
            {
                display.startMusic();
                musicPlaying = true;
                playRequested = true;
            }
        // Moves to the next track when next is activated or when playback stopped by itself while
        // playRequested was still set, which means the track ended; on the last track it replays
        // that track.
        if(display.pendingAction == 5 && selectedButton == 2 || playRequested && !musicPlaying)
        {
            display.clearInput();
            display.sleep(50L);
            if(currentTrack < trackCount - 1)
                currentTrack++;
            trackTime = 0;
            display.playTrack(currentTrack, 0, false);
        }
        if(display.pendingAction == 5 && selectedButton == -2)
        {
            display.clearInput();
            display.sleep(50L);
            if(currentTrack > 0)
                currentTrack--;
            trackTime = 0;
            display.playTrack(currentTrack, 0, false);
        }
        // Seeking forward: the first frame pauses playback, and each later frame while the key is
        // held moves the position by 2000; reaching one second before the end starts the next
        // track.
        if(display.pressedKey == 5 && selectedButton == 1)
        {
            seeking = true;
            if(musicPlaying)
            {
                musicPlaying = false;
                playRequested = false;
                display.stopMusic();
            } else
            {
                display.adjustTime(2000);
                if(display.getElapsed() / 1000000 >= trackDurations[currentTrack] - 1L)
                {
                    if(currentTrack < trackCount - 1)
                        currentTrack++;
                    trackTime = 0;
                    display.playTrack(currentTrack, 0, false);
                }
            }
        }
        if(display.pressedKey == 5 && selectedButton == -1)
        {
            seeking = true;
            if(musicPlaying)
            {
                musicPlaying = false;
                playRequested = false;
                display.stopMusic();
            } else
            {
                // Seeking back: within three seconds of the start, it switches to the previous
                // track and jumps to two seconds before its end.
                display.adjustTime(-2000);
                if(display.getElapsed() / 1000000 < 3)
                {
                    if(currentTrack > 0)
                        currentTrack--;
                    trackTime = 0;
                    display.playTrack(currentTrack, 0, false);
                    display.seekTo((int)(trackDurations[currentTrack] - 2L) * 1000000);
                }
            }
        }
        leftSlot = STYLE_PLAIN;
        rightSlot = STYLE_FOCUS;
        if(backPressed)
        {
            display.clearInput();
            setMode(1);
        }
    }

    /**
     * Runs the age gate: digits typed or entered on the native date screen fill birthChars, and OK
     * either opens the date input, reports an error, or stores the profile and goes to the welcome
     * screen.
     */
    public final boolean runAgeGate()
    {
        leftSlot = STYLE_LIGHT;
        rightSlot = STYLE_SHADOW;
        // Once all eight digits are in, the left soft key shows STYLE_ERROR in place of
        // STYLE_LIGHT.
        if(birthChars[7] != 0)
            leftSlot = STYLE_ERROR;
        if(initFrame == 0)
        {
            display.clearInput();
            initFrame++;
        }
        // Back from the native input screen: a confirmed date is copied over birthChars, and the
        // screen object is dropped so that the next OK can create a new one.
        if(initFrame == 2)
        {
            if(midlet.inputScreen.showing)
                return false;
            boolean fail = midlet.inputScreen.cancelled;
            if(!fail)
            {
                birthDate = midlet.inputScreen.dateValue;
                birthDate.getChars(0, birthDate.length(), birthChars, 0);
            }
            midlet.inputScreen = null;
            System.gc();
            initFrame = 1;
        }
        drawCenterLogo();
        byte key = 0;
        // Keypad digit codes equal their ASCII characters, so the key code can be stored in the
        // buffer as it is.
        if(display.keyCode >= Canvas.KEY_NUM0 && display.keyCode <= Canvas.KEY_NUM9)
            key = (byte)display.keyCode;
        int index;
        // Adds a digit at the current end and moves the terminating zero along, as long as fewer
        // than eight digits are in; birthDate is then rebuilt from the buffer.
        if(key != 0 && (index = display.findEnd(birthChars)) < 8)
        {
            birthChars[index] = (char)key;
            birthChars[index + 1] = 0;
            String ds = new String();
            for(int dx = 0; birthChars[dx] != 0; dx++)
                ds = (new StringBuffer()).append(ds).append(birthChars[dx]).toString();

            birthDate = ds;
        }
        // Key 8 or Back removes the last digit; when the buffer is already empty nothing changes.
        if((key == 8 || backPressed) && (index = display.findEnd(birthChars)) > 0)
        {
            birthChars[index - 1] = 0;
            String ds = new String();
            for(int dx = 0; birthChars[dx] != 0; dx++)
                ds = (new StringBuffer()).append(ds).append(birthChars[dx]).toString();

            birthDate = ds;
        }
        if(okPressed && birthChars[7] == 0)
        {
            midlet.inputScreen = new InputScreen();
            midlet.inputScreen.showDateInput(midlet, "Enter your day of birth:", birthDate, null, null, null);
            initFrame = 2;
        }
        // With all eight digits in, OK checks the ranges first and then the age; only a passing
        // date is saved as a record of a true flag plus eight digit bytes, which loadStep reads
        // back on the next start.
        if(okPressed && birthChars[7] != 0)
            if(!isDateFormatValid())
            {
                setMode(7);
                messageIndex = 0;
            } else
            if(isAdult())
            {
                display.newRecord("profile");
                display.writeFlag(true);
                for(int i = 0; i < 8; i++)
                    display.writeByte((byte)birthChars[i]);

                display.saveRecord();
                setMode(2);
            } else
            {
                messageIndex = 1;
                setMode(7);
            }
        int x = centerX - 140;
        sprites[60].draw(x, centerY - scale(80), 0);
        drawBirthdayField(x, centerY, true, true);
        sprites[67].draw(x, centerY + scale(100), 0);
        return true;
    }

    /**
     * Runs the registration form: text rows open a native editor one at a time, the other rows
     * toggle, open a picker, submit or leave, and the whole form is drawn as a scrolling list; it
     * returns false while an editor is showing.
     */
    public final boolean runRegistration()
    {
        int oldFocus = focusIndex;
        if(initFrame == 0)
        {
            // focus the first empty field, checked from the bottom up
            focusIndex = 1;
            // Checks run from the bottom row up so that the last match wins, leaving focus on the
            // highest empty field.
            if(birthChars[0] == 0)
                focusIndex = 8;
            if(phoneChars[0] == 0)
                focusIndex = 5;
            if(emailChars[0] == 0)
                focusIndex = 3;
            if(surnameChars[0] == 0)
                focusIndex = 2;
            if(firstNameChars[0] == 0)
                focusIndex = 1;
            if(titleIndex == -1)
            {
                focusIndex = 0;
                titleIndex = 0;
            }
            // After a date or age error the form reopens on the birthday row, and the flag is
            // cleared here.
            if(formError)
            {
                focusIndex = 8;
                formError = false;
            }
            // Setting oldFocus to -1 forces the scroll to be recomputed for the starting focus
            // this frame.
            oldFocus = -1;
            if(pendingFocus != -1)
                focusIndex = pendingFocus;
            pendingFocus = -1;
            display.clearInput();
            initFrame++;
            display.beginForm();
            display.resetScroll();
            display.setFormColors(0, 15645186);
        }
        // Text rows open an editor with a minimum and maximum length; when an edit is confirmed,
        // focus moves to the next row.
        if(initFrame == 1)
        {
            boolean done = true;
            switch(focusIndex)
            {
            case 1: // '\001'
                done = display.editField("Registration", "Enter your name:", firstNameChars, 3, 31, true);
                break;

            case 2: // '\002'
                done = display.editField("Registration", "Enter your surname:", surnameChars, 3, 31, true);
                break;

            case 3: // '\003'
                done = display.editField("Registration", "Enter your email address:", emailChars, 5, 127, true);
                break;

            case 5: // '\005'
                done = display.editField("Registration", "Enter your phone number:", phoneChars, 2, 15, true);
                break;

            case 8: // '\b'
                done = display.editField("Registration", "Enter your birthday:", birthChars, 7, 8, true);
                break;
            }
            if(!done)
                return false;
            if(display.editDone)
            {
                display.editDone = false;
                focusIndex++;
            }
        }
        drawCenterLogo();
        int top = screenHeight - 120 - cornerHeight;
        display.setFrame(120, top, scale(1300));
        int scrollY = display.getListTop();
        display.beginList();
        if(display.isListReady())
        {
            for(int i = 0; i < itemOffsets.length; i++)
            {
                // Touch rows start at the scaled row offset plus scroll, adjusted per row by 23,
                // -8 or -16 pixels to line up with the drawn boxes.
                int iy = scale(itemOffsets[i]) + scrollY;
                if(i < 4 || i == 5 || i == 7)
                    iy += 23;
                if(i == 4 || i == 6)
                    iy -= 8;
                if(i == 8)
                    iy -= 16;
                int ty = iy;
                int ll = 32;
                // Rows below the bottom bar are ignored, and a row partly under it gets a shorter
                // touch box, clipped at the bar.
                if(ty < screenHeight - cornerHeight)
                {
                    if(32 > (screenHeight - cornerHeight) - ty)
                        ll = (screenHeight - cornerHeight) - ty;
                    if(display.isPressed(0, ty, screenWidth - centerX / 3, ll))
                    {
                        // Touching the row that already has focus acts as OK for the title,
                        // opt-ins, country, submit and leave rows; a first touch only moves focus.
                        if(focusIndex == i && focusIndex == 0)
                            okPressed = true;
                        if(focusIndex == i && focusIndex == 7)
                            okPressed = true;
                        if(focusIndex == i && focusIndex == 4)
                            okPressed = true;
                        if(focusIndex == i && focusIndex == 6)
                            okPressed = true;
                        if(focusIndex == i && focusIndex == 9)
                            okPressed = true;
                        if(focusIndex == i && focusIndex == 10)
                            okPressed = true;
                        focusIndex = i;
                    }
                }
            }
        }
        // Key codes -1 and -2 move focus up and down; the clamp keeps focus within the rows 0..10.
        if(display.keyCode == -1)
            focusIndex--;
        if(display.keyCode == -2)
            focusIndex++;
        focusIndex = display.clamp(focusIndex, 0, 10);
        // When focus changes, the list scrolls so that the focused row sits about half of top
        // below the list's top.
        if(focusIndex != oldFocus)
            display.setScroll(scale(itemOffsets[focusIndex]) - top / 2);
        leftSlot = STYLE_PLAIN;
        rightSlot = STYLE_DIM;
        // On text rows the soft keys get the editing labels instead of the default ones.
        if(focusIndex == 1 || focusIndex == 2 || focusIndex == 3 || focusIndex == 5 || focusIndex == 8)
        {
            leftSlot = STYLE_LIGHT;
            rightSlot = STYLE_SHADOW;
        }
        if(okPressed)
        {
            switch(focusIndex)
            {
            case 0: // '\0'
                pickerList = 0;
                setMode(8);
                // Storing the row means that coming back from the picker refocuses it instead of
                // the first empty field.
                pendingFocus = focusIndex;
                break;

            case 4: // '\004'
                emailOptIn = !emailOptIn;
                break;

            case 6: // '\006'
                smsOptIn = !smsOptIn;
                break;

            case 7: // '\007'
                pickerList = 1;
                setMode(8);
                pendingFocus = focusIndex;
                break;

            case 9: // '\t'
                // Submission stops at the first problem: any empty field gives message 2, and a
                // bad date or age gives message 0 or 1 with formError set so that the form reopens
                // on the birthday row.
                if(firstNameChars[0] == 0 || surnameChars[0] == 0 || emailChars[0] == 0 || phoneChars[0] == 0 || birthChars[0] == 0)
                {
                    setMode(7);
                    messageIndex = 2;
                    return true;
                }
                if(!isDateFormatValid())
                {
                    formError = true;
                    setMode(7);
                    messageIndex = 0;
                    return true;
                }
                if(!isAdult())
                {
                    formError = true;
                    setMode(7);
                    messageIndex = 1;
                    return true;
                }
                buildXmlPayload();
                String url = "https://records.example/service/doUpload.do";
                // Each upload step runs only while the previous ones succeeded; the response is
                // read either way, and only ok decides whether message 3 or 4 is shown.
                boolean ok = display.openConnection(url);
                if(ok)
                {
                    byte[] bytes = xmlPayload.getBytes();
                    if(!display.sendPart("file1", "xxx.xml", "text/xml", bytes, bytes.length))
                        ok = false;
                }
                if(ok)
                    ok = display.sendRequest();
                byte[] r = display.readResponse();
                if(r != null)
                {
                    new String(r);
                } else
                {
                    display.discardResponse();
                }
                if(ok)
                {
                    setMode(7);
                    messageIndex = 3;
                } else
                {
                    setMode(7);
                    messageIndex = 4;
                }
                return true;

            case 10: // '\n'
                setMode(1);
                return true;

            case 18: // '\022'
                setMode(1);
                break;
            }
        }
        // Back leaves only while the default soft-key labels are shown, so it is ignored on the
        // text rows.
        if(backPressed && rightSlot == STYLE_DIM)
        {
            setMode(1);
            return true;
        }
        int rowY = scale(itemOffsets[0]) + scrollY;
        menuSprites[12].draw(20, rowY, 0);
        int iy = rowY + scale(34);
        if(focusIndex == 0)
            sprites[68].draw(20, iy, 0);
        else
            sprites[65].draw(20, iy, 0);
        iy += 6;
        int x = 20 + sprites[68].getWidth() / 2;
        // Title text is drawn centred on the box, from string table 0 at titleIndex.
        display.drawText(stringTable, titleIndex, 0, x, iy, 17);
        rowY = scale(itemOffsets[1]) + scrollY;
        menuSprites[2].draw(20, rowY, 0);
        iy = rowY + scale(34);
        if(focusIndex == 1)
            menuSprites[13].draw(20, iy, 0);
        else
            menuSprites[3].draw(20, iy, 0);
        // Text boxes start 3 pixels in and are 8 pixels narrower than their frame image; the last
        // flag turns on the focused look.
        display.drawField(firstNameChars, 23, iy + 6, menuSprites[3].getWidth() - 8, focusIndex == 1);
        rowY = scale(itemOffsets[2]) + scrollY;
        menuSprites[4].draw(20, rowY, 0);
        iy = rowY + scale(34);
        if(focusIndex == 2)
            menuSprites[13].draw(20, iy, 0);
        else
            menuSprites[3].draw(20, iy, 0);
        display.drawField(surnameChars, 23, iy + 6, menuSprites[3].getWidth() - 8, focusIndex == 2);
        rowY = scale(itemOffsets[3]) + scrollY;
        menuSprites[5].draw(20, rowY, 0);
        iy = rowY + scale(34);
        if(focusIndex == 3)
            menuSprites[14].draw(20, iy, 0);
        else
            menuSprites[6].draw(20, iy, 0);
        display.drawField(emailChars, 23, iy + 6, menuSprites[6].getWidth() - 8, focusIndex == 3);
        rowY = scale(itemOffsets[4]) + scrollY;
        if(focusIndex == 4)
            menuSprites[15].draw(20, rowY, 0);
        else
            menuSprites[9].draw(20, rowY, 0);
        if(emailOptIn)
            menuSprites[16].draw(20, rowY, 0);
        menuSprites[8].draw(50, rowY, 0);
        rowY = scale(itemOffsets[5]) + scrollY;
        menuSprites[7].draw(20, rowY, 0);
        iy = rowY + scale(34);
        if(focusIndex == 5)
            menuSprites[13].draw(20, iy, 0);
        else
            menuSprites[3].draw(20, iy, 0);
        display.drawField(phoneChars, 23, iy + 6, menuSprites[3].getWidth() - 8, focusIndex == 5);
        rowY = scale(itemOffsets[6]) + scrollY;
        if(focusIndex == 6)
            menuSprites[15].draw(20, rowY, 0);
        else
            menuSprites[9].draw(20, rowY, 0);
        if(smsOptIn)
            menuSprites[16].draw(20, rowY, 0);
        menuSprites[10].draw(50, rowY, 0);
        rowY = scale(itemOffsets[7]) + scrollY;
        menuSprites[20].draw(20, rowY, 0);
        iy = rowY + scale(34);
        if(focusIndex == 7)
            menuSprites[14].draw(20, iy, 0);
        else
            menuSprites[6].draw(20, iy, 0);
        iy += 6;
        // The country name is decoded into the shared buffer just before it is drawn.
        stringTable.decodeString(countryIndex, 1);
        display.drawField(stringTable.buffer, 23, iy, menuSprites[6].getWidth() - 8, false);
        drawBirthdayField(20, scale(itemOffsets[8]) + scrollY, focusIndex == 8, false);
        int ay = scrollY + scale(850);
        menuSprites[18].draw(20, ay, 0);
        ay = scrollY + scale(950);
        menuSprites[19].draw(20, ay, 0);
        rowY = scale(itemOffsets[9]) + scrollY;
        if(focusIndex == 9)
            menuSprites[13].draw(20, rowY, 0);
        else
            menuSprites[3].draw(20, rowY, 0);
        digitSprites[STYLE_HEADER].draw(20 + menuSprites[3].getWidth() / 2, rowY + menuSprites[3].getHeight() / 2, 3);
        rowY = scale(itemOffsets[10]) + scrollY;
        if(focusIndex == 10)
            menuSprites[13].draw(20, rowY, 0);
        else
            menuSprites[3].draw(20, rowY, 0);
        digitSprites[11].draw(20 + menuSprites[3].getWidth() / 2, rowY + menuSprites[3].getHeight() / 2, 3);
        // Tiles a strip along the top of the bottom bar, which hides list rows scrolled below it.
        for(x = 0; x < screenWidth; x += menuSprites[17].getWidth())
            menuSprites[17].draw(x, screenHeight - cornerHeight, 36);

        // The heading is drawn inside a 119-pixel clip so that rows scrolled up behind it are
        // covered.
        GameDisplay.setClip(0, 0, screenWidth, 119);
        drawCenterLogo();
        menuSprites[0].draw(20, 24, 0);
        menuSprites[1].draw(20, 69, 0);
        GameDisplay.setClip(0, 0, screenWidth, screenHeight);
        drawBackButton();
        return true;
    }

    /**
     * Shows a choice list, titles when pickerList is 0 and countries when it is 1, and writes the
     * picked index back before returning to registration.
     */
    public final void runPicker()
    {
        if(initFrame == 0)
        {
            initFrame++;
            display.beginFrame();
            display.scrollEnabled = true;
            display.listOffset = scale(60);
            display.fillBackground(0, 15645186);
            switch(pickerList)
            {
            case 0: // '\0'
                // List items are numbered from 1, so getSelection() - 1 turns the pick back into a
                // 0-based string-table index.
                for(int i = 0; i < 4; i++)
                    display.setItem(i + 1, stringTable, 0, i);

                display.setCursorSprites(menuSprites[3], menuSprites[13]);
                break;

            case 1: // '\001'
                // The country list is filled with exactly 126 entries from string table 1.
                for(int i = 0; i < 126; i++)
                    display.setItem(i + 1, stringTable, 1, i);

                display.setCursorSprites(menuSprites[6], menuSprites[14]);
                break;
            }
        }
        drawCenterLogo();
        drawCenterLogo();
        menuSprites[0].draw(20, 24, 0);
        switch(pickerList)
        {
        case 0: // '\0'
            menuSprites[12].draw(20, scale(100), 0);
            break;

        case 1: // '\001'
            menuSprites[20].draw(20, scale(100), 0);
            break;
        }
        // Back returns to registration unchanged.
        if(backPressed)
            setMode(6);
        int offset = scale(140);
        int height = screenHeight - cornerHeight - scale(120);
        display.setScrollArea(0, offset, screenWidth, height);
        display.setAnchor(17);
        display.endList();
        if(display.hasSelection())
            switch(pickerList)
            {
            case 0: // '\0'
                titleIndex = display.getSelection() - 1;
                setMode(6);
                break;

            case 1: // '\001'
                countryIndex = display.getSelection() - 1;
                setMode(6);
                break;
            }
        leftSlot = STYLE_PLAIN;
        rightSlot = STYLE_DIM;
        if(display.selectionMade)
            leftSlot = 0;
    }

    // Draws the day / month / year boxes of the birth date
    public final void drawBirthdayField(int x, int y, boolean focused, boolean caret)
    {
        int startX = x;
        int lw = sprites[61].getWidth();
        int bw = sprites[62].getWidth();
        int sw = sprites[63].getWidth();
        int fw = sprites[65].getWidth();
        int fh = sprites[66].getHeight();
        sprites[61].draw(x, y, 6);
        int i;
        // Finds the end of the typed digits and zeroes every slot after it up to index 8, so stale
        // digits never show.
        for(i = 0; birthChars[i] != 0; i++);
        for(; i < 9; i++)
            birthChars[i] = 0;

        int dayX = x + (lw + 4);
        if(focused)
            sprites[68].draw(dayX, y, 6);
        else
            sprites[65].draw(dayX, y, 6);
        int cx = dayX + 12;
        int ty = y - 8;
        cx += display.drawChar(birthChars[0], cx, ty);
        cx += display.drawChar(birthChars[1], cx, ty);
        // A blinking caret marks the box that gets the next digit: the day box until two digits
        // are in, then the month box, then the year box.
        if(caret && birthChars[1] == 0 && cursorBlink)
            display.drawChar('_', cx, y - 7);
        int sepX = dayX + (fw + 12);
        sprites[62].draw(sepX, y, 6);
        int monthX = sepX + (bw + 4);
        if(focused)
            sprites[68].draw(monthX, y, 6);
        else
            sprites[65].draw(monthX, y, 6);
        cx = monthX + 12;
        cx += display.drawChar(birthChars[2], cx, ty);
        cx += display.drawChar(birthChars[3], cx, ty);
        if(caret && birthChars[1] != 0 && birthChars[3] == 0 && cursorBlink)
            display.drawChar('_', cx, y - 7);
        sepX = monthX + (fw + 12);
        sprites[63].draw(sepX, y, 6);
        int yearX = sepX + (sw + 4);
        if(focused)
            sprites[69].draw(yearX, y, 6);
        else
            sprites[66].draw(yearX, y, 6);
        cx = yearX + 12;
        cx += display.drawChar(birthChars[4], cx, ty);
        cx += display.drawChar(birthChars[5], cx, ty);
        cx += display.drawChar(birthChars[6], cx, ty);
        cx += display.drawChar(birthChars[7], cx, ty);
        if(caret && birthChars[3] != 0 && cursorBlink)
            display.drawChar('_', cx + 3, y - 7);
        int py;
        // The hint image goes below the boxes on the age gate and above them in the form.
        if(mode == 5)
            py = y + fh;
        else
            py = y - fh * 2;
        menuSprites[11].draw(startX, py, 20);
        // The caret form is used only by the age gate, and here it also sets the soft keys, with
        // STYLE_ACCENT once all eight digits are in.
        if(caret)
        {
            rightSlot = STYLE_SHADOW;
            leftSlot = STYLE_LIGHT;
            if(birthChars[7] != 0)
                leftSlot = STYLE_ACCENT;
        }
    }

    public final void runMessage()
    {
        if(initFrame == 0)
        {
            display.clearInput();
            initFrame++;
        }
        int x = centerX;
        int y = centerY;
        sprites[130].draw(x, y, 3);
        sprites[131 + messageIndex].draw(x, y, 3);
        rightSlot = STYLE_DIM;
        leftSlot = 0;
        // Age failure outside the form shows STYLE_HIGHLIGHT on the right soft key, since Back
        // there exits the app.
        if(messageIndex == 1 && !formError)
            rightSlot = STYLE_HIGHLIGHT;
        musicPlaying = false;
        display.clearInput();
        // formError tells whether the error came from the form, so Back goes to registration;
        // otherwise messages 0 and 1 go to the age gate or end the app.
        if(backPressed)
            switch(messageIndex)
            {
            case 0: // '\0'
                if(formError)
                    setMode(6);
                else
                    setMode(5);
                break;

            case 1: // '\001'
                if(formError)
                    setMode(6);
                else
                    midlet.notifyDestroyed();
                break;

            case 2: // '\002'
                setMode(6);
                break;

            case 3: // '\003'
                setMode(1);
                break;

            case 4: // '\004'
                setMode(1);
                break;
            }
    }

    /**
     * Shows the welcome screen: OK opens the player and Back opens the menu.
     */
    public final void runWelcome()
    {
        leftSlot = STYLE_TITLE;
        rightSlot = STYLE_FOCUS;
        if(initFrame == 0)
        {
            display.clearInput();
            initFrame++;
        }
        if(okPressed)
            setMode(3);
        if(backPressed)
            setMode(1);
        GameDisplay.setColor(0);
        GameDisplay.fillRect(display.viewX, display.viewY, display.viewWidth, display.height);
        sprites[6].draw(centerX, centerY - cornerHeight / 2, 3);
        int x = 0;
        int y = screenHeight - 150;
        for(x = 0; x < screenWidth; x += sprites[2].getWidth())
            sprites[2].draw(x, y, 0);

        y += 15;
        sprites[42].draw(30, y, 0);
        y += 42;
        sprites[43].draw(30, y, 0);
        drawBackButton();
    }

    /**
     * Shows the info image; OK and Back both return to the menu.
     */
    public final void runInfo()
    {
        if(initFrame == 0)
        {
            display.clearInput();
            initFrame++;
        }
        drawCenterLogo();
        leftSlot = STYLE_FOCUS;
        rightSlot = STYLE_DIM;
        musicPlaying = false;
        display.clearInput();
        if(backPressed)
            setMode(1);
        if(okPressed)
            setMode(1);
        drawBackButton();
        int menuTop = 91;
        int menuH = screenHeight - cornerHeight - menuTop;
        int y;
        // Three layouts by available height: a tall image is centred without the title, a medium
        // one is centred below the title, and otherwise the title, heading and a gap of at most
        // scale(40) go above it.
        if(sprites[70].getHeight() > menuH)
        {
            int ty = sprites[44].getHeight() * 2;
            y = ty + ((screenHeight - ty - cornerHeight) - sprites[70].getHeight()) / 2;
            sprites[70].draw(20, y, 0);
        } else
        {
            drawTitle();
            int ty = sprites[44].getHeight() * 2;
            int th = (screenHeight - menuTop) - cornerHeight;
            if(th - ty < sprites[70].getHeight())
            {
                y = menuTop + ((screenHeight - menuTop - cornerHeight) - sprites[70].getHeight()) / 2;
                sprites[70].draw(20, y, 0);
            } else
            {
                sprites[44].draw(20, menuTop, 0);
                y = menuTop + sprites[44].getHeight() * 2;
                sprites[3].draw(20, y, 6);
                int ch = ((screenHeight - y - cornerHeight) - sprites[70].getHeight()) / 2;
                if(ch > scale(40))
                    ch = scale(40);
                sprites[70].draw(20, y + ch, 0);
            }
        }
    }

    // Touch areas of the two soft keys at the bottom of the screen
    public final void handleSoftKeys()
    {
        // Back is a 100-pixel-wide box centred 80 pixels from the right edge and OK is a box
        // starting 30 pixels from the left, both as tall as the bottom bar.
        int y = display.bottomEdge - cornerHeight;
        int ww = 100;
        int hh = cornerHeight;
        int x = screenWidth - 80 - ww / 2;
        if(display.isPressed(x, y, ww, hh))
        {
            backPressed = true;
            // A touch also writes the matching action and key code, so later handlers treat it
            // like a hardware soft key.
            display.pendingAction = 6;
            display.keyCode = -8;
        }
        x = 30;
        y = display.bottomEdge - cornerHeight;
        ww = 100;
        hh = cornerHeight;
        if(display.isPressed(x, y, ww, hh))
        {
            okPressed = true;
            display.pendingAction = 5;
            display.keyCode = -6;
        }
        // Codes -6 and -5 count as OK and -8 as Back, so hardware keys and the touches above end
        // up in the same two flags.
        if(display.keyCode == -6 || display.keyCode == -5)
            okPressed = true;
        if(display.keyCode == -8)
            backPressed = true;
    }

}
