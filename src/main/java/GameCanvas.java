/*
 * Full-screen canvas that runs the game. The constructor builds the shared scene, music, network
 * and dialog objects, loads saved settings, and starts a thread whose run method drives
 * everything. After about a second of start-up repaints, run enters state 0 and then loops: it
 * steps the current screen (0 logo, 1 menu, 3 play), repaints, sleeps to pace the frame, and
 * applies any state queued by queueState or showError. Those two pause network handling and record
 * pendingState, and setState clears the pause once a switch succeeds. Key and pointer events are
 * routed by state and by whether the dialog is active.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{
    public static int screenWidth, screenHeight;
    public static Font[] fonts = new Font[]
    {
        Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL),
        Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_MEDIUM)
    };
    /**
     * Each font's height plus one, filled in the constructor.
     */
    public static int[] fontHeights = null;
    /**
     * -1 until run calls setState(0); after that, the code of the last setState that did not
     * throw.
     */
    public int state = -1;
    /**
     * -1 means nothing is queued; 2 asks run to show the menu with an error dialog.
     */
    public int pendingState = -1;
    public static SceneRenderer scene;
    public static MusicPlayer music;
    public static InputMenu dialog;
    public static SocketClient network;
    public LogoScreen logo;
    public static MenuScreen menuScreen;
    public static GameWorld playState;
    public static long clockOffset = 0;
    public static String playerName = new String();
    public static String password = new String();
    public static String nickname = new String();
    /**
     * Persisted in the settings record; 3 remains when no record is read.
     */
    public static int rotationSpeed = 3;
    public static boolean hasAccount = false;
    public static String errorMessage = null;
    /**
     * Key codes of the soft keys, chosen by initSoftKeys before anything else in the constructor.
     */
    public static int leftSoftKey = 0;
    public static int rightSoftKey = 0;
    
    public GameCanvas()
    {
	initSoftKeys();
        setFullScreenMode(true);
        fontHeights = new int[]
        { fonts[0].getHeight() + 1, fonts[1].getHeight() + 1 };
        // music must exist before loadSettings writes music.enabled, and the thread starts last so
        // that run finds every shared object built.
        scene = new SceneRenderer();
        music = new MusicPlayer();
        network = new SocketClient();
        dialog = new InputMenu();
        loadSettings();
        new Thread(this).start();
    }
    
    /**
     * Each code expects its matching predecessor. Code 1 from play disposes playState, and from
     * the menu itself (an error shown there) keeps that menu; code 3 disposes menuScreen. If a
     * branch throws, state is not updated and input stays paused.
     */
    public final void setState(int code)
    {
        try
        {
        if (code == 0)
            {
                logo = new LogoScreen();
            }
            else if (code == 1)
            {
                // Leaving the logo builds the menu with true. Leaving play also closes the network
                // before building the menu with false.
                if (state == 0)
                {
                    logo.release();
                    logo = null;
                    menuScreen = new MenuScreen(true);
                }
                else if (playState != null)
                {
                    playState.dispose();
                    network.close();
                    playState = null;
                    menuScreen = new MenuScreen(false);
                }
            }
            else if (code == 3)
            {
                // menuScreen is null while the logo shows, so code 3 only works from state 1.
                menuScreen.dispose();
                menuScreen = null;
                playState = new GameWorld();
            }
            else if (code == 99)
            {
                MusicPlayer.stopAll();
                Main.instance.exitGame();
            }
            state = code;
            GameCanvas.network.paused = false;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    public final void queueState(int code)
    {
        try
        {
            // Pausing first stops network handling until run applies the code after its current
            // frame; setState lifts the pause again.
            network.paused = true;
            pendingState = code;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    public final void showError(String str)
    {
        try
        {
            network.paused = true;
            // 2 is not a screen: run turns it into setState(1) and then shows errorMessage in a
            // dialog over the menu.
            pendingState = 2;
            errorMessage = str;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * The record holds an empty string, the login, the password, a rotation speed byte, and a flag
     * byte. The flags are 1 once an account has logged in, 2 for filtering, 4 for text box, and 8
     * when music is off.
     * Only the first record is read. On any failure the exception is printed and the defaults
     * remain.
     */
    private static void loadSettings()
    {
        RecordStore rs = null;
        try
        {
            // With false the store is not created. If it is missing, the open throws, rs stays
            // null and the close below throws as well; both are printed and the defaults stay.
            rs = RecordStore.openRecordStore("PlanetA", false);
            RecordEnumeration re = rs.enumerateRecords(null, null,
                false);
            if (re.hasNextElement())
            {
                byte[] buf = re.nextRecord();
                ByteArrayInputStream bis = new ByteArrayInputStream(buf);
                IoVectorUtil.readByteString(bis);
                playerName = IoVectorUtil.readByteString(bis);
                password = IoVectorUtil.readByteString(bis);
                rotationSpeed = IoVectorUtil.readUnsignedByte(bis);
                int flags = IoVectorUtil.readUnsignedByte(bis);
                hasAccount    = (flags & 0x01) != 0;
                CachedTexture.useFiltering = (flags & 0x02) != 0;
                InputMenu.useTextBox = (flags & 0x04) != 0;
                music.enabled = (flags & 0x08) == 0;
                bis.close();
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        try
        {
            // Closing sits in its own try so it still runs after a failed read.
            rs.closeRecordStore();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }
    
    public static void saveSettings()
    {
        RecordStore rs = null;
        try
        {
            // Deleting first leaves the new record as the store's only one, which is the one
            // loadSettings reads. On the first save the delete throws and is only printed.
            RecordStore.deleteRecordStore("PlanetA");
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        try
        {
            rs = RecordStore.openRecordStore("PlanetA", true);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The empty leading string keeps the layout that loadSettings skips over.
            IoVectorUtil.writeString(bos, new String());
            IoVectorUtil.writeString(bos, playerName);
            IoVectorUtil.writeString(bos, password);
            IoVectorUtil.writeByte(bos, rotationSpeed);
            // Bit 8 is inverted, so 0 keeps music on. An account, filtering off, text box on and
            // music on gives 5.
            IoVectorUtil.writeByte(bos,(hasAccount?1:0) 
                    | (CachedTexture.useFiltering?2:0)
                    | (InputMenu.useTextBox?4:0)
                    | (music.enabled?0:8));
            rs.addRecord(bos.toByteArray(), 0, bos
                    .toByteArray().length);
            bos.close();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        try
        {
            rs.closeRecordStore();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    
    public final void run()
    {
        // Over 100 rounds of 10 ms the size is read again on each repaint, and scene.init gets the
        // last values.
        for (int i = 100; i > 0; i--)
        {
            screenWidth = getWidth();
            screenHeight = getHeight();
            repaint();
            serviceRepaints();
            try
            {
                Thread.sleep(10L);
            }
            catch (Exception exception)
            {
                exception.printStackTrace();
            }
        }
        scene.init(screenWidth,screenHeight);
        setState(0);
        // The try encloses the whole loop, so any exception from a screen update or a repaint ends
        // the loop and the thread.
        try
        {
            while (true)
            {
                long bb1 = System.currentTimeMillis();
                if (state == 0)
                {
                    logo.step();
                }
                else if (state == 1)
                {
                    menuScreen.updateAnimation();
                }
                else if (state == 3)
                {
                    playState.update();
                }
                long bb0 = System.currentTimeMillis();
                repaint();
                serviceRepaints();
                long repaintTime = System.currentTimeMillis() - bb0;
                if (repaintTime >= 150) System.out.println("Long time for repaint " + repaintTime);
                // Aims at 50 ms per frame: if update and repaint took 35 ms it sleeps 15, and if
                // they took 45 the 5 is raised to the 10 ms minimum.
                Thread.sleep(Math.max(50L
                        - (System.currentTimeMillis() - bb1), 10L));
                // State changes run here on the loop thread, between frames, never inside a screen
                // update or a paint.
                if (pendingState != -1)
                {
                    System.out.println("stateQueue " + pendingState);
                    setState(pendingState == 2 ? 1 : pendingState);
                    if (pendingState == 2)
                    {
                        // menuScreen is the one that setState(1) just built or kept; a default
                        // connection-error text is used when errorMessage is null.
                        dialog.showTextWithTitle(menuScreen, 
                                "Ошибка", errorMessage == null ? "Невозможно соединиться с сервером" : errorMessage);
                        errorMessage = null;
                    }
                    pendingState = -1;
                }
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }
    
    public final synchronized void paint(Graphics g)
    {
        try
        {
            // The dialog, when visible, is drawn over the scene.
            scene.render(g);
            if (dialog.visible)
            {
                dialog.paint(g);
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }
    
    public final void keyPressed(int code)
    {
        try
        {
        // On the logo any key ends it. Otherwise an active dialog takes the key before the game,
        // and keys in the menu with no dialog are dropped.
        if (state == 0)
        {
            LogoScreen.finish();
        }
        else if (dialog.active)
        {
            dialog.handleKey(code);
        }
        else if (state == 3)
        {
            playState.onKeyPressed(code);
        }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    public final void keyReleased(int keyCode)
    {
        // Releases go only to the game, never to the dialog.
        if (!dialog.active && state == 3 && playState != null) playState.onKeyReleased(keyCode);
    }
    
    public final void pointerPressed(int x, int y)
    {
        System.out.println("pointerPressed " + x + " " + y);
        if (state == 0)
        {
            LogoScreen.finish();
        }
        else if (dialog.active)
        {
            dialog.handlePointer(x, y);
        }
        else if (state == 3)
        {
            playState.onPointerPressed(x,y);
        }
    }
    
    public final void pointerReleased(int x, int y)
    {
        System.out.println("pointerReleased " + x + " " + y);
        if (state == 3) playState.resetDrag();
    }
    
    public final void pointerDragged(int x, int y)
    {
        System.out.println("pointerDragged " + x + " " + y);
	//Touch Mode
        if (state == 3) playState.onPointerDragged(x, y);
    }

    private void initSoftKeys()
    {
      // Starts from -6 and -7, then checks a vendor class and a vendor system property before
      // probing key names.
      leftSoftKey = 
      -6;
      rightSoftKey = 
      -7;
      try 
      {
         // Siemens
         Class.forName("com.siemens.mp.lcdui.Image");
         // This vendor uses -1 and -4.
         leftSoftKey = -1; rightSoftKey = -4;
      } 
      catch (ClassNotFoundException e)
      {
        try
        {
          // Sony Ericsson
          if (System.getProperty("com.sonyericsson.imei") != null)
          {
            leftSoftKey = -6;
            rightSoftKey = -7;
            System.out.println("SOFTKEYS " + leftSoftKey + " " + rightSoftKey);
            // Returns early with the defaults kept.
            return;
          }
        }
        catch (Exception ex) {}
        // Otherwise look the soft keys up by key name
        int codes[] = {-22,-21,21,22};
        // Each of the four codes is asked for its name. A name starting SOFT1 or SOFT2 sets the
        // left or right key, a later match overwrites an earlier one, and codes whose lookup
        // throws are skipped.
        for( int i=0; i<codes.length; ++i )
        {
          try
          {
            String name = getKeyName(codes[i]);
            if( name.toUpperCase().startsWith( "SOFT1" ) )
              leftSoftKey = codes[i];
            else if( name.toUpperCase().startsWith( "SOFT2" ) )
              rightSoftKey = codes[i];
          }
          catch(Exception ex) {}
        }
      }
      System.out.println("SOFTKEYS " + leftSoftKey + " " + rightSoftKey);
    }
}
