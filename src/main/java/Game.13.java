/*
 * Holds the game's shared static state, plus helpers that play music, read big-endian resource
 * data, load images and paint menu screens through the shared screenGraphics. updateMusic maps
 * gameState and bossHp to a theme index. It rebuilds musicPlayer only when that index differs from
 * currentMusic, and it stops playback when bannerShown is false. Binary packs are located through
 * offsetTable, whose cumulative 4-byte offsets give each chunk's length. paintMenu branches on
 * bossHp and menuState, and it advances the slide and cursor counters on every paint, so those
 * animations run at the paint rate.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class Game extends FullCanvas implements Runnable {

    /**
     * Theme index loaded into musicPlayer, or -1 after stopMusic; since updateMusic only loads
     * indexes of 0 or more, -1 forces the next load.
     */
    private static int currentMusic;
    //game state
    static int gameState;
    static boolean loaded;
    static byte[][][] mapData;
    static int stage;
    static int level;
    /**
     * Selects the /p<n>.bin pack, the backgroundNames row and the music group, going by how the
     * code below reads it.
     */
    static int bossHp;
    static int subMode;
    static Image backgroundImage;
    static byte gridX;
    static byte gridY;
    static Graphics screenGraphics;
    static Image bufferImage;
    private static boolean showCursor;
    static Image overlayImage;
    static int[][] buttonRects;
    static final byte[] byteTable;
    static short[] inventory;
    //player related
    static Vector slots;
    static Hero[] players;
    //graphic components
    static Image iconImages[];
    private static Image[] buttonImages3;
    private static Image arrowImage;
    private static Image[] barImages2;
    private boolean canAdvance;
    private boolean releasedOnce;
    private static int damageFlash;
    private static int comboTimer;
    private static int burstTimer;
    private static int blinkTimer2;
    private static int fadeMax;
    private static int fadeDelay;
    private static int difficulty2;
    private static int nextDelay;
    private static int fadeStage;
    private static int menuPage;
    /**
     * Ids passed to Hero2.findById; menuPage indexes into it while the selection animates.
     */
    private static int[] glowTable;
    /**
     * Per-slot x and y offsets, added to the fixed origin used in drawDialog.
     */
    private static int[][] pathTable;
    private static Image bannerBack;
    private static int bannerTimer;
    private boolean busy;
    private static boolean bannerShown;
    private static boolean closeDone;
    static boolean exiting;
    private static boolean exitDone;
    private static int menuState;
    private static int closeAnim;
    private static int exitAnim;
    private static int blinkOffset;
    private static int blinkTick;
    private static boolean cursorDir;

    /**
     * The low byte is masked so its sign does not spread into the high bits; for example, 0x01 and
     * (byte)0xFF give 256 | 255 = 511.
     */
    static short makeShort(byte byte1, byte byte2) {
        return (short) ((byte1 << 8) | (byte2 & 0xFF));
    }

    //audio component
    private static boolean bLoadSuccess;
    /**
     * Big-endian 4-byte entries, where entry i is the end offset of chunk i within its pack.
     */
    private static byte[] offsetTable;
    

    /**
     * A chunk's length is its end offset minus the previous chunk's end, and chunk 0 starts at
     * zero. With entries 10 and 25, chunk 0 is 10 bytes and chunk 1 is 15 bytes; (i << 2) is the
     * byte position of entry i.
     */
    private static int chunkLength(int i) {
        int j = 0;
        if (i > 0) {
            j = readBigEndianInt(offsetTable, (i - 1) << 2, 4);
        }
        return readBigEndianInt(offsetTable, i << 2, 4) - j;
    }

    private static Player musicPlayer;
    private static String mapPaths[];
    private static int volumeLevel;
    /**
     * Scales a 0–5 setting by 20, so 5 gives 100, the top of VolumeControl's 0–100 range.
     */
    private static void setVolume(int map) {
    	VolumeControl volumecontrol = null;
        volumecontrol = (VolumeControl) ((Controllable) musicPlayer).getControl("VolumeControl");
        volumecontrol.setLevel(map * 20);
    }
    
    /**
     * Picks a theme index from gameState, and from bossHp for play states. It starts that theme
     * only when it differs from the current one. States with no theme stop the music, and the
     * music is also stopped whenever bannerShown is false.
     */
    private static void updateMusic() {
    	if(bannerShown){
    		int sound=-1;
    		switch(gameState){
    		case 1:
    		case 4:
    		case 5:
    		case 11:
    		case 12:
    		case 37:
    		case 47:
    			sound=1;break;
    			
    		case 7:
    		case 8:
    		case 9:
    		case 10:
    		case 23:
    		case 24:
    		case 25:
    		case 26:
    		case 27:
    		case 28:
    		case 29:
    		case 30:
    		case 31:
    		case 32:
    		case 33:
    		case 34:
    		case 35:
    		case 36:
    		case 38:
    		case 39:
    		case 40:
    		case 41:
    		case 42:
    		case 43:
    		case 44:
    		case 45:
    		case 46:
    		case 48:
    			{
    				// With bossHp 0 these states always use theme 3, ahead of the inner switch.
    				if(bossHp==0){
    					sound=3;
    					break;
    				}
    				int soundValue = -1;
    				switch (bossHp) {
						case 0:
						case 1:
						case 3:
						case 6:
						case 10:
							soundValue=4;
							break;
						case 4:
						case 8:
							soundValue=7;
							break;
						case 5:
						case 11:
						case 12:
							soundValue=8;
							break;
						case 2:
						case 9:
							soundValue = 6;
							break;
						// Only bossHp 7 depends on loaded and subMode: subMode 2 gives theme 2,
						// subMode 0 gives theme 0, and anything else gives 5.
						case 7:
	    					if(loaded&&subMode==2){
								soundValue = 2;
							}else if(loaded&&subMode==0){
    							soundValue = 0;
    						}else{
    							soundValue = 5;
    						}
							break;
						// bossHp values outside 0–12 leave the theme at -1, which reaches the
						// stopMusic branch below.
						default:
							break;
    				}
    				sound=soundValue;
    			}
    			break;
    		case 49:
    			sound=0;
    			break;
    		default:
    			break;
    		}
    		
    		if(sound!=-1){
    			int volume_level=-1;
    	        int theme_temp=sound;
    	        boolean audio_temp=bLoadSuccess;
    	        // Without bLoadSuccess the method returns and leaves any current playback as it
    	        // is.
    	        if(audio_temp){
    	        	
    	        	try{
    					// A repeated theme returns without touching the player, so the running
    					// loop continues uninterrupted.
    					if (theme_temp >= 0 && currentMusic != theme_temp) {
    						stopMusic();
    						// currentMusic is set before the player is built, so if loading
    						// throws, later calls with the same theme do not try again.
    						currentMusic = theme_temp;
    		                String audio_name = new StringBuffer(String.valueOf(mapPaths[theme_temp])).append(".mid").toString();
    		                // The resource path is the theme's mapPaths entry with ".mid"
    		                // appended, loaded through the String class.
    		                InputStream inputstream = "".getClass().getResourceAsStream(audio_name);
    						musicPlayer = Manager.createPlayer(inputstream, "audio/midi");
    						musicPlayer.realize();
    						musicPlayer.prefetch();
    						currentMusic = theme_temp;
    						int volume = volumeLevel;
    						setVolume(volume);
    						// A loop count of -1 makes the MIDI repeat indefinitely.
    						musicPlayer.setLoopCount(-1);
    						musicPlayer.start();
    						setVolume(volume);
    						return;
    					}
    				}
    				catch (Exception e) {
    				}	
		        	
    	        }
    	        return;
	        }else{
	        	stopMusic();
	        }
    	}else{
    		stopMusic();
    	}

    }
    /**
     * Clears currentMusic first, so the next updateMusic loads a theme even when no player exists.
     * The player is stopped, closed and dropped before a GC request frees its memory.
     */
    public static void stopMusic() {
    	currentMusic = -1;
        try {
            if (musicPlayer == null)
                return;
            musicPlayer.stop();
            musicPlayer.close();
            musicPlayer = null;
            System.gc();
            return;
        }
        catch (Exception exception) {
        }
        return;
    
    }
    //read data 輔助函數
    
    static byte readByte(DataInputStream datainputstream) {
        try {
            return datainputstream.readByte();
        }
        catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    static byte readUnsignedByte(DataInputStream datainputstream) {
        try {
            return (byte) (datainputstream.readByte() & 255);
        }
        catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }
    
    /**
     * Big-endian, with both bytes masked: 0x12,0x34 gives 4660 and 0xFF,0xFF gives 65535.
     */
    static int readUnsignedShort(DataInputStream datainputstream) {
        try {
            return (datainputstream.readByte() & 255) << 8 | datainputstream.readByte() & 255;
        }
        catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * The high byte is not masked, so its sign carries: 0xFF,0xFE gives -256 | 254 = -2.
     */
    static short readShort(DataInputStream datainputstream) {
        try {
            return (short) (datainputstream.readByte() << 8 | datainputstream.readByte() & 255);
        }
        catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Big-endian 32-bit value, built from four masked bytes so no byte sign-extends into higher
     * ones.
     */
    static int readInt(DataInputStream datainputstream) {
        try {
            return (datainputstream.readByte() & 255) << 24 | (datainputstream.readByte() & 255) << 16
                    | (datainputstream.readByte() & 255) << 8 | datainputstream.readByte() & 255;
        }
        catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Fills abyte0 from index 0. Returns -1 for a null array, for a count larger than the array,
     * or for any failed read, which leaves earlier bytes already written. Otherwise it returns j.
     */
    static int readBytes(DataInputStream datainputstream, byte[] abyte0, int i, int j) {
        if (abyte0 == null)
            return -1;
        if (j + 0 > abyte0.length)
            return -1;
        int k;
        for (k = 0; k < j; k++)
            try
            {
                abyte0[k + 0] = datainputstream.readByte();
            }
            catch (Exception exception )
            {
                return -1;
            }

        return k;
    }
    

    /**
     * Any exception from the platform drawRegion, such as a source region outside the image, is
     * swallowed, so the frame goes on painting.
     */
    public static void drawRegion(Image image, int i, int j, int k, int l, int i1, int j1, int k1, int l1) {
        try{
            screenGraphics.drawRegion(image, i, j, k, l, i1, j1, k1, l1);
        }
        catch (Exception exception)
        {
            return;
        }

    }

    /**
     * Paints the message in red at the top of the screen and also prints it with a stack trace to
     * the console.
     */
    private static void logException(String s, Exception exception) {
        screenGraphics.setColor(0xff0000);
        screenGraphics.drawString(s, 10, 10, 20);
        screenGraphics.drawString(exception.toString(), 0, 50, 20);
        System.out.println(new StringBuffer("Catch Exception in: ").append(s).toString());
        exception.printStackTrace();
    }

   
    /**
     * Returns null when loading fails, after logging, so arrays filled by this helper can hold
     * null entries.
     */
    private static Image loadImage(String s)
    {
        Image image = null;
        try {
            image = Image.createImage(s);
        } catch (Exception exception) {
            logException(new StringBuffer("CGame createImage=").append(s).toString(), exception);
        }
        return image;
    }
    /**
     * Restores the clip to the full 240×320 screen.
     */
    public static void resetClip(){
        screenGraphics.setClip(0, 0, 240, 320);
    }
    static int tileCols[];
    static int goldTable[];
    static byte mapTiles[][];
    private static int animIndices[];
    private static int animDelays[];
    /**
     * tileCols is freshly zeroed, so every animIndices entry is 0 and every animDelays entry is 20
     * << 4 = 320.
     */
    private static void initTables(){
        tileCols = new int[ 3 ];
        goldTable = new int[ 3 ];
        animIndices = new int[ 3];
        animDelays = new int[ 3 ];
        for ( byte index = 0 ; index < 3 ; index++ )
        {
            goldTable[ index ] = 20;
            animIndices[ index ] = tileCols[ index ] << 4;
            animDelays[ index ] = goldTable[ index ] << 4;
        }  
    }
    private static String[][] messageTable;
    /**
     * Layout: an int group count, then for each group an int string count followed by that many
     * UTF strings. On an IOException the trace is printed and messageTable keeps only the groups
     * already read.
     */
    public static void loadStrings(String s){
        DataInputStream datainputstream = new DataInputStream(s.getClass().getResourceAsStream(s));
        try {
            messageTable = new String[datainputstream.readInt()][];
            for(int j2 = 0; j2 < messageTable.length; j2++)
            {
                int stringCount = datainputstream.readInt();
                messageTable[j2] = new String[stringCount];
                for(byte byte4 = 0; byte4 < messageTable[j2].length; byte4++)
                    messageTable[j2][byte4] = datainputstream.readUTF();
            }
            datainputstream.close();
        }
        catch(IOException exception) {
            exception.printStackTrace();
            return;
        }
    }
    /**
     * Reads chunk subMode of /p<bossHp>.bin whole, with its size taken from offsetTable. readFully
     * throws if the stream ends early. The chunk then holds three tile layers.
     */
    private static void loadPackData() throws IOException{
        DataInputStream inStream = openChunk(new StringBuffer("/p").append(bossHp).append(".bin").toString(), subMode);
        byte rawData[] = new byte[chunkLength(subMode)];
        
        inStream.readFully(rawData, 0, rawData.length);
        inStream.close();
        System.gc();
        int index=0;
        // the first byte of the chunk is skipped
        index++;
        // The old arrays are released before the new ones are allocated, so both sets need not sit
        // in memory at once.
        mapTiles=null;
        tileCols=null;
        goldTable=null;
        animIndices=null;
        animDelays=null;
        mapTiles = new byte[ 3][];
        tileCols = new int[ 3];

        goldTable = new int[ 3];
        animIndices = new int[ 3];
        animDelays = new int[ 3];
        for(int k=0;k<3;k++){
        	tileCols[ k ] = readShortAt( rawData, index );index += 2;
        	goldTable[ k ] = readShortAt( rawData, index ); index += 2; 
            // Shifting by 4 multiplies by 16: 10 columns give 160.
            animIndices[ k ] = tileCols[ k ] << 4;
            animDelays[ k ] = goldTable[ k ] << 4;
            index++;
            index++;
            mapTiles[k] = new byte[ tileCols[k] * goldTable[k] ];
        	copyBytes( rawData, index, mapTiles[k] );
        	index += mapTiles[k].length;
        }
        
        System.gc();
    }
    private static Image mapTilesA[];
    private static Image dialogImages[];
    private static String backgroundNames[][];
    private static String dialogTexts[][];
    private static void loadMapImages(){
        try
        {
        	if(bossHp==2||bossHp==8||bossHp==4)
	        {
            	
	        }else if(bossHp==5||bossHp==9){
                
            }else if(bossHp==6||bossHp==12)
            {
                
            }
        }
        catch(Exception exception)
        {
           exception.printStackTrace();
        }
        // Falls back to row 1 when bossHp has no backgroundNames row; dialogTexts is assumed to
        // have the same row count.
        int index=1;
        if(bossHp < backgroundNames.length)
            index=bossHp;
        mapTilesA = new Image[backgroundNames[index].length];
        for(int i = 0; i < backgroundNames[index].length; i++)
        {
            mapTilesA[i] = loadImage(new StringBuffer("/").append(backgroundNames[index][i]).toString());
        }

        dialogImages = new Image[dialogTexts[index].length];
        for(int k = 0; k < dialogTexts[index].length; k++)
        {
        	dialogImages[k] = loadImage(new StringBuffer("/").append(dialogTexts[index][k]).toString());
        }
        System.out.println("create map !!!!");
        
    }
    private static int mapTileCounts[];
    private static int frameIndex2;
    private int keyStates[];
    private static int randomState;
    private static Random random;
    /**
     * Adds every segment length to frameIndex2 and sizes keyStates to that total; it must run
     * before fillSegments.
     */
    private void countSegments(){
        for(int i = 0; i < mapTileCounts.length; i++)
            frameIndex2 += mapTileCounts[i];

        keyStates = new int[frameIndex2];
    }
    /**
     * Writes each segment's index as many times as its length, starting at randomState. Counts
     * {2,1} give {0,0,1}.
     */
    private void fillSegments(){
        for(int i = 0; i < mapTileCounts.length; i++)
        {
            for(int j = 0; j < mapTileCounts[i]; j++)
            {
                keyStates[randomState] = i;
                randomState++;
            }

        }

    }
    /**
     * The >>> 1 clears the sign bit, so the result lies in 0..j; for j = 5 the range is 0–5. When
     * j is -1 the modulo by zero throws, which is caught, and 0 is returned.
     */
    private static int randomInt(int i, int j) {
        int k = 0;
        try {
            k = (random.nextInt() >>> 1) % (j + 1);
        }
        catch (RuntimeException runtimeexception) {
            runtimeexception.printStackTrace();
        }
        return k;
    }
    /**
     * Draws the slot ring and animates a highlight around glowTable while releasedOnce is set.
     * When the highlight stops, it tries to buy the item it landed on, then draws the ring icons,
     * the name box and the gold count.
     */
    private void drawDialog(int i, int j){
        Hero2 player=Hero2.findById(glowTable[menuPage]);
        for(int k1 = 0; k1 < pathTable.length; k1++)
            screenGraphics.drawImage(barImages2[0], pathTable[k1][0] + 32 + 19 + 10, pathTable[k1][1] + 61 + 40 + 4 + 2, 20);

        advance:
        {
            if(releasedOnce)
            {
                // First phase: one step each time blinkTimer2 reaches nextDelay, and nextDelay is
                // then shortened through fadeDelay.
                if(fadeStage < 14 + comboTimer)
                {
                    blinkTimer2++;
                    if(blinkTimer2 == nextDelay)
                    {
                        fadeDelay--;
                        fadeStage++;
                        menuPage++;
                        nextDelay=fadeDelay;
                    }
                } else
                if(fadeStage < 56 + comboTimer)
                {
                    fadeStage += 2;
                    menuPage += 2;
                }
                // This check follows the phases above rather than replacing them, so during those
                // phases each frame also adds one more step; the second phase therefore moves
                // three per frame.
                if(fadeStage < 70 + comboTimer - 13)
                {
                    fadeStage++;
                    menuPage++;
                } else
                if(canAdvance)
                {
                    releasedOnce = false;
                } else
                {
                    // Slowing phase: each step raises fadeMax and pushes difficulty2 further out.
                    // From difficulty2 10 and fadeMax 1, steps fall at 10, 12, 15 and 19, with
                    // gaps of 2, 3 and 4.
                    burstTimer++;
                    if(burstTimer == difficulty2)
                    {
                        fadeMax++;
                        fadeStage++;
                        menuPage++;
                        difficulty2 += fadeMax;
                        int l1;
                        // When comboTimer is above 7, the stop needs fadeStage to pass 75 instead
                        // of 70.
                        if(comboTimer > 7)
                            l1 = 5;
                        else
                            l1 = 0;
                        // The highlight stops only once it is past the threshold and menuPage
                        // lands exactly on comboTimer.
                        if(fadeStage > 70 + l1 && menuPage == comboTimer)
                        {
                            canAdvance = true;
                            damageFlash=1;
                            Hero player1 = players[0];
                            Hero2 player2=Hero2.findById(glowTable[glowTable[menuPage]]);
                            short creatureType=player2.typeId;
                            byte evolutiongen = player2.category;
                            // Refuses the purchase, showing effect 8, if an owned slot has the
                            // same typeId, the item's category is in the listed set, and
                            // slotIndex+1 exceeds 999. The labelled break skips both the payment
                            // and the menuPage wrap.
                            for(short index2 = 0;index2<slots.size();index2++){
                            	HeroSlot slot=(HeroSlot)slots.elementAt(index2);
                            	if(slot.hero.typeId==creatureType&&(evolutiongen==0||evolutiongen==1||evolutiongen==2||evolutiongen==3||evolutiongen==5||evolutiongen==10)&&slot.slotIndex+1>999){
                            		MapEffect.addTyped(120, 160, 8);
                            		break advance;
                            	}
                            }
                            // Effect 17 is shown and the purchase is skipped when cannotAfford(0)
                            // reports a shortfall.
                            if(cannotAfford(0)){
                            	MapEffect.addTyped(120, 160, 17);
                            	break advance;
                            }
                            // The item is added before 266 gold is taken from the first player.
                            addItemAndNotify(player2);
                            player1.addGold(-266);
                        }
                    }
                }
            }
            // Wraps the highlight to the start only while it is still running, so a finished
            // selection keeps its index.
            if(!canAdvance && menuPage > glowTable.length - 1)
                menuPage = 0;
        }
        int i1 =61 ;
        int j1 = 107;
        Graphics g1=screenGraphics;
        for(int l1 = 0; l1 < pathTable.length; l1++)
        {
            Hero2 player1 = Hero2.findById(glowTable[l1]);
            player1.drawAltIcon(g1, i1 + pathTable[l1][0], j1 + pathTable[l1][1]);
        }
        Graphics g4 = screenGraphics;
        g4.setColor(0);
        g4.fillRoundRect(86, 131, 70, 46, 8, 8);
        String s4 = player.getDisplayName();
        // Centres the name on the 240-pixel width: a 60-pixel name starts at x = 90.
        Hero.drawColoredText(g4, 0xffffff, s4, (240 - Hero.visibleTextWidth(s4)) / 2, 146, 62, 0);
        screenGraphics.drawImage(buttonImages3[0], 48, 228, 20);
        screenGraphics.drawImage(buttonImages3[1], 183, 229, 20);
        Hero hero=players[0];
        drawDigits(iconImages[2], hero.getGold(), 183, 229, 0, 1, screenGraphics);
        
        Game.drawLabelBox(screenGraphics, 2, 1, 32, 56);
        
    }
   
    /**
     * With bossHp 0, state -1 paints the five-row list with banner slides and a cursor, and the
     * other states paint sub-screens. Other bossHp values use a button layout. Every path runs
     * drawFrame first, and some cases call it again.
     */
    private void paintMenu(Graphics graphics){
        drawFrame(graphics);
        if(bossHp==0) {
            switch(menuState)
            {

            case -1:
            {
            	int menu_y = 56;
                int menu_x = 32;
                Graphics g = screenGraphics;
                drawSlotStrip(g);
                Game.drawPanel(g, 40, 99, 161, 140, 1);               
                Game.drawLabelBox(screenGraphics, 2, 1, menu_x, menu_y);
                // Each row is one sixth of bannerBack. Row 2 always uses strip 5, and rows 3 and 4
                // use strip i-1 or i depending on the slide state. With a 120-pixel image, each
                // strip is 20 pixels and row 4 sits at y = 117 + 84 = 201.
                for (int i=0;i<5;i++) {
                	screenGraphics.setColor(0xfdf50e);                 	
                	g.fillRoundRect(76, 115 + i * 21, 93, 18, 4, 4); 
                	int position = 90;                 	
                	// Rows 3 and 4 are centred 10 pixels further right, at x 132 rather than 122.
                	if (i>=3) position=100;
                	if(bannerShown||exiting){
						// bannerTimer is the cursor row. Rows 0–3 slide row 3 by closeAnim, and
						// row 4 slides row 4 by exitAnim.
						switch(bannerTimer){
						case 0:
						case 1:
						case 2:
						case 3:
							if(i==3){
								drawRegion(bannerBack, 0, ((i-1)) * (bannerBack.getHeight() / 6), bannerBack.getWidth(), bannerBack.getHeight() / 6, 0, position + 32 + closeAnim, 117 + i * 21, Graphics.HCENTER | Graphics.TOP);
							}
							else if(exiting&&i==4){
								drawRegion(bannerBack, 0, ((i-1)) * (bannerBack.getHeight() / 6), bannerBack.getWidth(), bannerBack.getHeight() / 6, 0, position + 32 + exitAnim, 117 + i * 21, Graphics.HCENTER | Graphics.TOP);
							}
							else{
								if (i==2){
									drawRegion(bannerBack, 0, 5 * (bannerBack.getHeight() / 6), bannerBack.getWidth(), bannerBack.getHeight() / 6, 0, position + 32, 117 + i * 21, Graphics.HCENTER | Graphics.TOP);
								}
								else if (i<2){
									drawRegion(bannerBack, 0, i * (bannerBack.getHeight() / 6), bannerBack.getWidth(), bannerBack.getHeight() / 6, 0, position + 32, 117 + i * 21, Graphics.HCENTER | Graphics.TOP);
								}
								else if (i>2){
									drawRegion(bannerBack, 0, i * (bannerBack.getHeight() / 6), bannerBack.getWidth(), bannerBack.getHeight() / 6, 0, position + 32, 117 + i * 21, Graphics.HCENTER | Graphics.TOP);
								}
								
							}
							// This runs once per row, so closeAnim can fall by up to five per
							// paint. Reaching zero clears bannerShown, so updateMusic then takes
							// its stop branch.
							if(closeDone){
								if(--closeAnim<=0){
									closeAnim=0;
									bannerShown=false;
									closeDone=false;
									updateMusic();
								}
							}
							break;
						case 4:
							if(i==4){
								drawRegion(bannerBack, 0, i * (bannerBack.getHeight() / 6), bannerBack.getWidth(), bannerBack.getHeight() / 6, 0, position + 32 + exitAnim, 117 + i * 21, Graphics.HCENTER | Graphics.TOP);
							}
							else if(bannerShown){
								if(i==3){
									drawRegion(bannerBack, 0, ((i-1)) * (bannerBack.getHeight() / 6), bannerBack.getWidth(), bannerBack.getHeight() / 6, 0, position + 32 + closeAnim, 117 + i * 21, Graphics.HCENTER | Graphics.TOP);
								}
								else if(i==2){
									drawRegion(bannerBack, 0, 5 * (bannerBack.getHeight() / 6), bannerBack.getWidth(), bannerBack.getHeight() / 6, 0, position + 32, 117 + i * 21, Graphics.HCENTER | Graphics.TOP);
								}
								else if (i<2){
									drawRegion(bannerBack, 0, i * (bannerBack.getHeight() / 6), bannerBack.getWidth(), bannerBack.getHeight() / 6, 0, position + 32, 117 + i * 21, Graphics.HCENTER | Graphics.TOP);
								}
								else if (i>2){
									drawRegion(bannerBack, 0, ((i-1)) * (bannerBack.getHeight() / 6), bannerBack.getWidth(), bannerBack.getHeight() / 6, 0, position + 32, 117 + i * 21, Graphics.HCENTER | Graphics.TOP);
								}
							}
							else{
								if(i==2){
									drawRegion(bannerBack, 0, 5 * (bannerBack.getHeight() / 6), bannerBack.getWidth(), bannerBack.getHeight() / 6, 0, position + 32, 117 + i * 21, Graphics.HCENTER | Graphics.TOP);
								}else if(i<2){
									drawRegion(bannerBack, 0, i * (bannerBack.getHeight() / 6), bannerBack.getWidth(), bannerBack.getHeight() / 6, 0, position + 32, 117 + i * 21, Graphics.HCENTER | Graphics.TOP);
								}else if(i>2){
									drawRegion(bannerBack, 0, ((i-1)) * (bannerBack.getHeight() / 6), bannerBack.getWidth(), bannerBack.getHeight() / 6, 0, position + 32, 117 + i * 21, Graphics.HCENTER | Graphics.TOP);
								}	
								
							}
							// When exitAnim reaches zero, the exit slide ends and Main.vibrate2 is
							// called.
							if(exitDone){
								if(--exitAnim<=0){
									exitAnim=0;
									exiting=false;
									exitDone=false;
									Main.vibrate2();
								}
							}
							break;
						default:
							break;
						}			
					}
                	else{
                		if(i==2){
                			
                    		drawRegion(bannerBack, 0, 5 * (bannerBack.getHeight() / 6), bannerBack.getWidth(), bannerBack.getHeight() / 6, 0, position + 32, 117 + i * 21, Graphics.HCENTER | Graphics.TOP);
                    	}else{
                    		if(i<2)
                    			drawRegion(bannerBack, 0, i * (bannerBack.getHeight() / 6), bannerBack.getWidth(), bannerBack.getHeight() / 6, 0, position + 32, 117 + i * 21, Graphics.HCENTER | Graphics.TOP);
                    		else if(i>2){
                    			if(i==4)
                    				drawRegion(bannerBack, 0, i * (bannerBack.getHeight() / 6), bannerBack.getWidth(), bannerBack.getHeight() / 6, 0, position + 32, 117 + i * 21, Graphics.HCENTER | Graphics.TOP);
                    			else
                    				drawRegion(bannerBack, 0, ((i-1)) * (bannerBack.getHeight() / 6), bannerBack.getWidth(), bannerBack.getHeight() / 6, 0, position + 32, 117 + i * 21, Graphics.HCENTER | Graphics.TOP);
                    		}
                    	}
                    }
					
                }
                // The arrow follows the cursor row. Its offset changes on every second paint,
                // rising to 3, then falling to -1, then rising again.
                if(showCursor){
                	screenGraphics.drawImage(arrowImage, 58 + blinkOffset, 115 + bannerTimer * 21, 20);	                	
					if (++blinkTick % 2 == 0) {
						if (!cursorDir) {
							if (++blinkOffset > 2) {
								cursorDir = true;
							}
						} else if (--blinkOffset < 0) {
							cursorDir = false;
						}
					}
					
					// Resetting blinkTick keeps the counter small, and 0 is even, so the
					// every-second-paint rhythm continues unchanged.
					if (blinkTick > 20) {
						blinkTick = 0;
					}
                }
              
                // Slides grow by 2 pixels per paint and stop at 18, so they open fully in nine
                // paints.
                if(bannerShown){
            		drawLeftSlide(32, 67);
            		if((closeAnim+=2) > 18) {
            			closeAnim = 18;
            		}
            	}
            	if(exiting){
            		drawRightSlide(32, 67);
                	if((exitAnim+=2) > 18) {
                		exitAnim = 18;
                	}
            	}

            	if(busy)
            		drawDialogBox(56);
            	
            	return;
            }
            case 0:
            {
            	drawFrame(graphics);
            	drawSlotMenu(32, 56);
            	return;
            }

            case 1:
                drawFrame(graphics);
                drawItemList(32, 56);
                return;

            case 2: 
                drawFrame(graphics);
                drawItemList(32, 56);
                return;
 
            case 3: 
            {
                return;
            }
            case 4: 
            {
            	return;
            }
            case 5:
                drawFrame(graphics);
	                drawMenuButtons(32, 56);
	                if(busy)
	            		drawDialogBox(56);
                return;
            }
            return;
        }

        // For bossHp other than 0, states -1 and 4 draw the button screen; -1 also runs the same
        // 18-pixel slide counters at y 56.
        switch(menuState)
        {

        case -1: 
            drawFrame(graphics);
            drawMenuButtons(32, 56);
            
            if(bannerShown){
        		drawLeftSlide(32, 56);
        		
        		if((closeAnim+=2) > 18)
            		closeAnim = 18;
            }
            if(exiting){
            	drawRightSlide(32, 56);
            	
                if((exitAnim+=2) > 18)
                    exitAnim = 18;
            }
            
                if(busy)
                	drawDialogBox(56);
                return;

        case 0: 
            drawFrame(graphics);
            drawSlotMenu(32, 56);
            return;

        case 1: 
            drawFrame(graphics);
            drawItemList(32, 56);
            return;

        // States 2 and 3 show only the frame drawn at the top of the method.
        case 2: 
            return;

        case 3: 
        {
            return;
        }
     
        case 4:
            drawFrame(graphics);
            
            drawMenuButtons(32, 56);
            if(busy)
            	drawDialogBox(56);
            return;
        }
    }

}
