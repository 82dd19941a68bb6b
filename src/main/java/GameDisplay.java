/*
 * Serves one GameScreen as its platform layer: it paces frames, turns key and pointer events into
 * per-frame input, draws bitmap text and a scrolling pick list, and keeps a single save record. It
 * also plays music from one MIDI stream cut into tracks, hands text entry to the phone's own form,
 * and posts multipart uploads over HTTP. The event handlers write input fields that the game reads
 * during a frame, and endPaint clears the one-frame parts afterwards, so a press stays visible for
 * the frame that follows it. Graphics is static and must be assigned before any draw call. Saving
 * runs newRecord, the writes, then saveRecord; uploading runs openConnection, the sendPart calls,
 * sendRequest, then readResponse or discardResponse.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameDisplay
{
    /**
     * Shared by every static draw helper, so it must be assigned before anything is drawn.
     */
    public static Graphics graphics;
    public GameScreen game;
    public int width, height, bottomEdge;
    public int viewX, viewY, viewWidth;
    public int repaintX, repaintY, repaintWidth, repaintHeight, pausedX, pausedY, pausedWidth, pausedHeight;
    /**
     * Frame timing in milliseconds: frameDelay is the target frame length and frameStart the
     * moment beginPaint recorded.
     */
    public long frameDelay, timeStep, frameStart;
    public ImageHolder background;

    // input of this frame
    public int keyCode, pendingAction, pressedKey, heldAction;
    public boolean touchDown, touchUp;
    /**
     * touch fields hold the press point and release fields the release point, both relative to the
     * canvas offset.
     */
    public int touchX, touchY, releaseX, releaseY;

    // bitmap font: one row of cells for the characters 32..126
    public Image font;
    /**
     * Every glyph advances by glyphWidth, so a text's width is its length times glyphWidth.
     */
    public int glyphWidth, glyphHeight;

    // record store
    public RecordStore store;
    public String storeName;
    public DataInputStream input;
    /**
     * saved collects the bytes written through output until saveRecord stores them.
     */
    public ByteArrayOutputStream saved;
    public DataOutputStream output;

    // music
    public Player player;
    /**
     * Media time, in microseconds, at which the current track starts inside the stream.
     */
    public long trackStart;
    /**
     * resumeMusic records that pause stopped playing music, so resume knows to restart it.
     */
    public boolean playing, resumeMusic;

    // scrolling frame of the form and the list
    public int frameX, frameTop, frameWidth, frameHeight, contentHeight, scroll, fillColour;
    public boolean editDone;

    // list
    public Vector items;
    public StringTable listTable;
    public ImageHolder cursorSprite, focusSprite;
    public boolean scrollEnabled, selectionMade;
    /**
     * cursor and selection count items from 1, and selection 0 means nothing chosen; listOffset is
     * the row height in pixels, used for both drawing and touch tests.
     */
    public int listOffset, anchor, cursor, selection;

    // upload
    public static final String BOUNDARY = "----ProgramFormBoundary";
    public HttpConnection connection;
    public ByteArrayOutputStream body;

    public GameDisplay(GameScreen game)
    {
        this.game = game;
    }

    /**
     * Copies the canvas size; call it before reset, which sizes the viewport from these values.
     */
    public final void setup()
    {
        width = GameCanvas.screenWidth;
        height = GameCanvas.screenHeight;
        bottomEdge = height;
    }

    /**
     * Returns to a full-screen viewport, a 50 ms frame target and an empty list, and drops input
     * left from earlier frames.
     */
    public final void reset()
    {
        setViewport(0, 0, width, height);
        pausedX = 0;
        pausedY = 0;
        pausedWidth = width;
        pausedHeight = height;
        frameDelay = 50L;
        items = new Vector();
        clearInput();
    }

    public static void setClip(int x, int y, int w, int h)
    {
        graphics.setClip(x, y, w, h);
    }

    public static void fillRect(int x, int y, int w, int h)
    {
        graphics.fillRect(x, y, w, h);
    }

    public static void setColor(int colour)
    {
        graphics.setColor(colour);
    }

    /**
     * Covers the whole canvas size from GameCanvas, whatever the viewport; the colour stays set
     * for later draws.
     */
    public static void fillBackground(int colour)
    {
        graphics.setColor(colour);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    public final void beginPaint()
    {
        frameStart = System.currentTimeMillis();
    }

    public final void endPaint()
    {
        // Press, action and touch flags last one frame; pressedKey falls back to the held action
        // so a key that is still down stays visible.
        keyCode = 0;
        pendingAction = 0;
        pressedKey = heldAction;
        touchDown = false;
        touchUp = false;
        // Sleeps for the rest of the frame target: with frameDelay 50 and 20 ms spent since
        // beginPaint it waits 30 ms, while a frame that took 60 ms gets no wait.
        long wait = frameDelay - (System.currentTimeMillis() - frameStart);
        if(wait > 0)
            sleep(wait);
    }

    /**
     * The view and the repaint area get the same rectangle; the view keeps no height of its own.
     */
    public final void setViewport(int x, int y, int w, int h)
    {
        viewX = x;
        viewY = y;
        viewWidth = w;
        repaintX = x;
        repaintY = y;
        repaintWidth = w;
        repaintHeight = h;
    }

    public final void pause()
    {
        // The flag is static, so the paused state is shared by every GameScreen.
        GameScreen.isPaused = true;
        if(playing)
        {
            stopMusic();
            resumeMusic = true;
        }
    }

    public final void resume()
    {
        // Returns early when not paused, so music restarts only after a pause that actually
        // stopped it.
        if(!GameScreen.isPaused)
            return;
        GameScreen.isPaused = false;
        if(resumeMusic)
        {
            resumeMusic = false;
            startMusic();
        }
    }

    /**
     * Tests min before max, so when max is below min the result can be max: clamp(5, 0, -20) gives
     * -20, a case setScroll corrects.
     */
    public final int clamp(int value, int min, int max)
    {
        if(value < min)
            return min;
        if(value > max)
            return max;
        return value;
    }

    public final void sleep(long ms)
    {
        try
        {
            // An interrupt only ends the wait early.
            Thread.sleep(ms);
        } catch(InterruptedException ex)
        {
        }
    }

    public final void handleKeyPressed(int code)
    {
        // the right soft key is the back key
        if(code == -7)
            code = -8;
        // Maps codes to actions: -3 gives 1, -4 gives 2, -1 gives 3 and -2 gives 4 (endList treats
        // 3 and 4 as up and down), -5 and -6 give 5 (fire), -8 gives 6; any other code, such as a
        // digit's character code, gives 0 while keyCode still keeps it.
        int action = 0;
        switch(code)
        {
        case -3:
            action = 1;
            break;

        case -4:
            action = 2;
            break;

        case -1:
            action = 3;
            break;

        case -2:
            action = 4;
            break;

        case -5:
        case -6:
            action = 5;
            break;

        case -8:
            action = 6;
            break;
        }
        // Fills both the one-frame and the held fields, so a press still reaches the next frame
        // even when released before it.
        keyCode = code;
        pendingAction = action;
        heldAction = action;
        pressedKey = action;
    }

    public final void handleKeyReleased(int code)
    {
        // Clears the held state whatever key is released; pendingAction is left alone, so a quick
        // tap is not lost.
        heldAction = 0;
        pressedKey = 0;
    }

    public final void handlePointerPressed(int x, int y)
    {
        // Converted to canvas coordinates so hit tests work in game space.
        touchX = x - GameCanvas.offsetX;
        touchY = y - GameCanvas.offsetY;
        touchDown = true;
    }

    public final void handlePointerReleased(int x, int y)
    {
        releaseX = x - GameCanvas.offsetX;
        releaseY = y - GameCanvas.offsetY;
        touchUp = true;
    }

    public final boolean isPressed(int x, int y, int w, int h)
    {
        // Half-open rectangle test: with x 10 and w 20, touchX 10 to 29 hits and 30 misses; it
        // holds only in the frame the press arrived.
        return touchDown && touchX >= x && touchX < x + w && touchY >= y && touchY < y + h;
    }

    public final boolean wasReleased(int x, int y, int w, int h)
    {
        // Same half-open test on the release point, valid only in the frame of the release.
        return touchUp && releaseX >= x && releaseX < x + w && releaseY >= y && releaseY < y + h;
    }

    public final void clearInput()
    {
        keyCode = 0;
        pendingAction = 0;
        touchDown = false;
        touchUp = false;
    }

    public final byte[] loadBytes(String name)
    {
        try
        {
            InputStream in = getClass().getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int n;
            // Reads 1 KB chunks until the stream ends.
            while((n = in.read(chunk)) > 0)
                out.write(chunk, 0, n);
            in.close();
            return out.toByteArray();
        } catch(Exception ex)
        {
            // A missing resource makes getResourceAsStream return null and the read then fails
            // into this branch, so callers get null for missing or unreadable data alike.
            return null;
        }
    }

    public final void setFont(Image image, StringTable table, int layer)
    {
        // Without an image the glyph sheet is decoded from the table's bytes.
        if(image == null)
            image = Image.createImage(table.data, 0, table.data.length);
        font = image;
        // The sheet holds 95 cells side by side for characters 32 to 126: a sheet 570 pixels wide
        // gives 6-pixel glyphs, and leftover pixels are ignored.
        glyphWidth = font.getWidth() / 95;
        glyphHeight = font.getHeight();
    }

    public final int drawChar(char c, int x, int y)
    {
        // A NUL draws nothing and advances by 0, so a terminator adds no width.
        if(c == 0)
            return 0;
        if(c < 32 || c > 126)
            c = '?';
        // The cell column is the code minus 32: 'A' (65) starts 33 glyph widths into the sheet.
        graphics.drawRegion(font, (c - 32) * glyphWidth, 0, glyphWidth, glyphHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
        return glyphWidth;
    }

    public final void drawText(StringTable table, int item, int marker, int x, int y, int anchor)
    {
        // decodeString fills table.buffer and returns its length; the buffer is read straight
        // afterwards, before another decode can replace it.
        int len = table.decodeString(item, marker);
        // Centring moves the start left by half the total width: 10 characters of 6 pixels start
        // 30 pixels left of x.
        if((anchor & Graphics.HCENTER) != 0)
            x -= (len * glyphWidth) / 2;
        for(int i = 0; i < len; i++)
            x += drawChar(table.buffer[i], x, y);
    }

    public final void drawField(char[] chars, int x, int y, int w, boolean focused)
    {
        int len = findEnd(chars);
        int cx = x;
        // the end of a long text stays in view
        int textWidth = (len + 1) * glyphWidth;
        // The extra cell leaves room for the cursor: 20 characters of 6 pixels in a 100-pixel
        // field need 126 pixels, so drawing starts 26 pixels left of x.
        if(textWidth > w)
            cx -= textWidth - w;
        // The caller's clip is saved because clipRect only narrows it, and it is put back at the
        // end.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        graphics.clipRect(x, y, w, glyphHeight);
        for(int i = 0; i < len; i++)
            cx += drawChar(chars[i], cx, y);
        // The underscore cursor shows only on the focused field while the game's blink flag is on.
        if(focused && game.cursorBlink)
            drawChar('_', cx, y);
        graphics.setClip(clipX, clipY, clipW, clipH);
    }

    public final String toStr(char[] chars)
    {
        return new String(chars, 0, findEnd(chars));
    }

    public final int findEnd(char[] chars)
    {
        // Gives the length up to the first NUL, or the whole array when there is none.
        int i = 0;
        while(i < chars.length && chars[i] != 0)
            i++;
        return i;
    }

    // Record store: one record, the saved flag and the bytes after it
    public final boolean openRecord(String name)
    {
        try
        {
            // Opening without create fails when no save exists; the catch then closes anything
            // half open and reports false.
            store = RecordStore.openRecordStore(name, false);
            // The data lives in record 1, the first record saveRecord adds to a new store.
            input = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            return true;
        } catch(Exception ex)
        {
            closeRecord();
            return false;
        }
    }

    public final boolean readFlag()
    {
        try
        {
            // Values must be read in the order they were written; any read error, including
            // reading past the end, yields false.
            return input.readBoolean();
        } catch(Exception ex)
        {
            return false;
        }
    }

    public final int readByte()
    {
        try
        {
            // Returns the signed byte, -128 to 127, or 0 on any error.
            return input.readByte();
        } catch(Exception ex)
        {
            return 0;
        }
    }

    public final void closeRecord()
    {
        try
        {
            if(store != null)
                store.closeRecordStore();
        } catch(Exception ex)
        {
        }
        // Both are cleared even when closing fails, so openRecord can be called again.
        store = null;
        input = null;
    }

    public final void newRecord(String name)
    {
        // Starts an empty buffer; nothing reaches storage until saveRecord.
        storeName = name;
        saved = new ByteArrayOutputStream();
        output = new DataOutputStream(saved);
    }

    public final void writeFlag(boolean flag)
    {
        try
        {
            output.writeBoolean(flag);
        } catch(Exception ex)
        {
        }
    }

    public final void writeByte(byte b)
    {
        try
        {
            output.writeByte(b);
        } catch(Exception ex)
        {
        }
    }

    public final void saveRecord()
    {
        try
        {
            byte[] data = saved.toByteArray();
            store = RecordStore.openRecordStore(storeName, true);
            // A new store gets its first record added, which becomes record 1; after that record 1
            // is overwritten, so the store keeps one record.
            if(store.getNumRecords() == 0)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(1, data, 0, data.length);
        } catch(Exception ex)
        {
        }
        // The store is closed whether or not saving worked, and the caller is not told of errors.
        closeRecord();
        output = null;
    }

    // Music: the tracks lie end to end in one MIDI stream
    public final void openMusic(String name)
    {
        try
        {
            // Any earlier player is closed before a new one takes its place.
            if(player != null)
                player.close();
            player = Manager.createPlayer(getClass().getResourceAsStream(name), "audio/midi");
            // Realizing and prefetching here keeps the first start from waiting on loading.
            player.realize();
            player.prefetch();
        } catch(Exception ex)
        {
            // With player null, the music calls below end in their catch blocks, while getElapsed
            // checks for null itself.
            player = null;
        }
    }

    public final boolean trySeek(long time)
    {
        try
        {
            player.setMediaTime(time);
            long read = player.getMediaTime();
            // Times are in microseconds; the seek counts as working if the player reports within
            // one second either side, so asking for 5,000,000 accepts 4,000,001 to 5,999,999.
            return read > time - 1000000L && read < time + 1000000L;
        } catch(Exception ex)
        {
            return false;
        }
    }

    public final void playTrack(int track, int offset, boolean play)
    {
        // A track's start is the sum of the earlier tracks' durations in seconds, scaled to
        // microseconds: durations 30 and 40 put track 2 at 70,000,000.
        trackStart = 0;
        for(int i = 0; i < track; i++)
            trackStart += game.trackDurations[i] * 1000000L;
        // offset is in microseconds from the track start, so as an int it reaches only about 2,147
        // seconds.
        seekTo(offset);
        startMusic();
    }

    public final long getElapsed()
    {
        if(player == null)
            return 0;
        // Position inside the current track in microseconds; it goes negative or past the track
        // length once the stream moves beyond the track's edges.
        return player.getMediaTime() - trackStart;
    }

    public final void seekTo(int time)
    {
        try
        {
            player.setMediaTime(trackStart + time);
        } catch(Exception ex)
        {
        }
    }

    public final void adjustTime(int ms)
    {
        try
        {
            // ms is scaled to microseconds and applied to the absolute stream time, so winding can
            // cross into neighbouring tracks, but never before the stream's start.
            long time = player.getMediaTime() + ms * 1000L;
            if(time < 0)
                time = 0;
            player.setMediaTime(time);
        } catch(Exception ex)
        {
        }
    }

    public final boolean isMusicPlaying()
    {
        if(!playing)
            return false;
        // Without seeking, the game's own counter is scaled by 1000 onto the microsecond scale;
        // when seekable the player's position is used instead.
        long elapsed = game.trackTime * 1000L;
        if(game.seekable)
            elapsed = getElapsed();
        // Reaching the current track's length stops playback, so the stream does not run on into
        // the next track.
        if(elapsed >= game.trackDurations[game.currentTrack] * 1000000L)
        {
            stopMusic();
            return false;
        }
        return true;
    }

    public final void startMusic()
    {
        // playing is set before the start attempt, so the flag stays true even when start fails.
        playing = true;
        try
        {
            player.start();
        } catch(Exception ex)
        {
        }
    }

    public final void stopMusic()
    {
        playing = false;
        try
        {
            player.stop();
        } catch(Exception ex)
        {
        }
    }

    // Form: a frame that scrolls over its content
    public final void beginForm()
    {
        editDone = false;
    }

    public final void resetScroll()
    {
        scroll = 0;
    }

    public final void setFormColors(int text, int fill)
    {
        // the text takes the colour of the font's glyph sheet
        fillColour = fill;
    }

    public final void setFrame(int top, int height, int content)
    {
        // The form frame always spans the whole screen width from the left edge.
        frameX = 0;
        frameWidth = width;
        frameTop = top;
        frameHeight = height;
        contentHeight = content;
    }

    public final int getListTop()
    {
        return frameTop - scroll;
    }

    public final void beginList()
    {
        // Clips to the frame and paints its fill colour, so rows scrolled outside are cut and old
        // pixels are covered.
        setClip(frameX, frameTop, frameWidth, frameHeight);
        setColor(fillColour);
        fillRect(frameX, frameTop, frameWidth, frameHeight);
    }

    public final boolean isListReady()
    {
        return frameHeight > 0;
    }

    public final void setScroll(int y)
    {
        // When content is shorter than the frame the upper bound is negative and clamp returns it,
        // so it is raised to 0: content 80 in a frame of 100 gives a bound of -20 and scroll 0.
        scroll = clamp(y, 0, contentHeight - frameHeight);
        if(scroll < 0)
            scroll = 0;
    }

    public final boolean editField(String title, String label, char[] chars, int kind, int max, boolean flag)
    {
        // Runs over several frames: one call opens the phone's form, later calls return false
        // while it shows, and the call after it closes copies the answer and returns true.
        InputScreen screen = game.midlet.inputScreen;
        if(screen != null)
        {
            if(screen.showing)
                return false;
            if(!screen.cancelled)
            {
                String value = screen.textValue;
                // kind 2 takes extraValue and kind 7 dateValue, matching the inputs opened below;
                // every other kind takes the text value.
                if(kind == 2)
                    value = screen.extraValue;
                if(kind == 7)
                    value = screen.dateValue;
                // The answer is cut to max characters and NUL-terminated, so chars needs room for
                // max plus one entries when the answer is full length.
                int n = clamp(value.length(), 0, max);
                value.getChars(0, n, chars, 0);
                chars[n] = 0;
                editDone = true;
            }
            // Clearing the screen ends this exchange either way; a cancel leaves chars and
            // editDone unchanged.
            game.midlet.inputScreen = null;
            return true;
        }
        // Without an OK press there is nothing to open, and the call reports true.
        if(!game.okPressed)
            return true;
        screen = new InputScreen();
        screen.title = title;
        game.midlet.inputScreen = screen;
        if(kind == 7)
            screen.showDateInput(game.midlet, label, toStr(chars), null, null, null);
        else if(kind == 2)
            screen.showNumberInput(game.midlet, label, toStr(chars), max);
        else
            screen.showTextInput(game.midlet, label, toStr(chars), max);
        return false;
    }

    // List of items, chosen with up/down and fire or a touch
    public final void beginFrame()
    {
        // The item list, cursor and choice start afresh, with the cursor on the first item.
        items.removeAllElements();
        cursor = 1;
        selection = 0;
        selectionMade = false;
        scroll = 0;
    }

    public final void fillBackground(int text, int fill)
    {
        // the text takes the colour of the font's glyph sheet
        fillColour = fill;
    }

    public final void setItem(int n, StringTable table, int marker, int index)
    {
        listTable = table;
        // n counts from 1 and the vector grows with empty slots up to n, so every number up to the
        // count needs an item before endList draws.
        if(items.size() < n)
            items.setSize(n);
        // Stored as marker then index and handed to drawText in those roles; the table from the
        // latest call is used for every item.
        items.setElementAt(new int[] {marker, index}, n - 1);
    }

    public final void setCursorSprites(ImageHolder normal, ImageHolder focused)
    {
        cursorSprite = normal;
        focusSprite = focused;
    }

    public final void setScrollArea(int x, int y, int w, int h)
    {
        frameX = x;
        frameTop = y;
        frameWidth = w;
        frameHeight = h;
        // Content height is the item count times the row height, so items and listOffset must be
        // set first.
        contentHeight = items.size() * listOffset;
    }

    public final void setAnchor(int anchor)
    {
        this.anchor = anchor;
    }

    public final void endList()
    {
        int count = items.size();
        // Input moves the cursor only until a choice is made; after that the list is just drawn.
        if(!selectionMade)
        {
            if(pendingAction == 3 && cursor > 1)
                cursor--;
            if(pendingAction == 4 && cursor < count)
                cursor++;
            // A touch on a row picks it at once: with row height 30 and scroll 0, a press 65
            // pixels below the frame top falls in row 3.
            for(int i = 1; i <= count; i++)
                if(isPressed(frameX, frameTop + (i - 1) * listOffset - scroll, frameWidth, listOffset))
                {
                    cursor = i;
                    pendingAction = 5;
                }
            if(pendingAction == 5)
            {
                selection = cursor;
                selectionMade = true;
            }
        }
        // Scrolls only as far as needed to show the cursor row: with row height 30, a frame of 100
        // and cursor 5, the row's bottom at 150 sets scroll to 50.
        if(scrollEnabled)
        {
            if((cursor - 1) * listOffset < scroll)
                setScroll((cursor - 1) * listOffset);
            if(cursor * listOffset > scroll + frameHeight)
                setScroll(cursor * listOffset - frameHeight);
        }
        beginList();
        for(int i = 1; i <= count; i++)
        {
            int y = frameTop + (i - 1) * listOffset - scroll;
            // Rows wholly above or below the frame are skipped; the clip from beginList cuts the
            // partly visible ones.
            if(y + listOffset < frameTop || y > frameTop + frameHeight)
                continue;
            ImageHolder sprite = cursorSprite;
            if(i == cursor)
                sprite = focusSprite;
            sprite.draw(frameX + 20, y, 0);
            int[] item = (int[])items.elementAt(i - 1);
            int x = frameX + 20;
            // Centred text is placed at the middle of the sprite, and drawText then centres it on
            // that point.
            if((anchor & Graphics.HCENTER) != 0)
                x += sprite.getWidth() / 2;
            drawText(listTable, item[1], item[0], x, y + 6, anchor);
        }
        // Puts back a full-screen clip for the rest of the frame.
        setClip(0, 0, width, height);
    }

    public final boolean hasSelection()
    {
        return selectionMade;
    }

    public final int getSelection()
    {
        return selection;
    }

    // Upload: one multipart/form-data POST
    public final boolean openConnection(String url)
    {
        // a MIDlet attribute may point the upload at another server
        String address = game.midlet.getAppProperty("Upload-URL");
        if(address != null)
            url = address;
        try
        {
            // Only the connection is opened here; the body is buffered in memory and nothing goes
            // out until sendRequest.
            connection = (HttpConnection)Connector.open(url);
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            body = new ByteArrayOutputStream();
            return true;
        } catch(Exception ex)
        {
            connection = null;
            return false;
        }
    }

    public final boolean sendPart(String name, String file, String type, byte[] bytes, int len)
    {
        StringBuffer head = new StringBuffer();
        head.append("--").append(BOUNDARY).append("\r\n");
        // Each part carries its field name, file name and type, then exactly len bytes from the
        // start of the array and a line break.
        head.append("Content-Disposition: form-data; name=\"").append(name).append("\"; filename=\"").append(file).append("\"\r\n");
        head.append("Content-Type: ").append(type).append("\r\n\r\n");
        try
        {
            // getBytes uses the platform's default encoding for the header text.
            body.write(head.toString().getBytes());
            body.write(bytes, 0, len);
            body.write("\r\n".getBytes());
            return true;
        } catch(Exception ex)
        {
            return false;
        }
    }

    public final boolean sendRequest()
    {
        try
        {
            // The closing boundary ends the body, and Content-Length is taken from the finished
            // buffer before the output stream opens.
            body.write((new StringBuffer()).append("--").append(BOUNDARY).append("--\r\n").toString().getBytes());
            byte[] data = body.toByteArray();
            connection.setRequestProperty("Content-Length", String.valueOf(data.length));
            OutputStream out = connection.openOutputStream();
            out.write(data);
            out.close();
            // Any status but 200 counts as failure; the connection stays open for readResponse or
            // discardResponse.
            return connection.getResponseCode() == HttpConnection.HTTP_OK;
        } catch(Exception ex)
        {
            return false;
        }
    }

    public final byte[] readResponse()
    {
        if(connection == null)
            return null;
        try
        {
            InputStream in = connection.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            // Reads one byte at a time to the end of the stream, then closes the connection so the
            // next upload opens a new one.
            while((b = in.read()) != -1)
                out.write(b);
            in.close();
            discardResponse();
            return out.toByteArray();
        } catch(Exception ex)
        {
            return null;
        }
    }

    public final void discardResponse()
    {
        try
        {
            if(connection != null)
                connection.close();
        } catch(Exception ex)
        {
        }
        // Cleared even when close fails, so a later readResponse returns null.
        connection = null;
    }
}
