/*
 * Runs a modal UI on one canvas in three forms: a list of labeled fields (mode 0), a wrapped text
 * viewer (mode 2), and a play overlay with a message log, icon slots, a crosshair and two bars
 * (mode 4). A multi-tap text editor can be drawn over the list or the overlay. Callers load
 * content with setItems, showText or startIconList, and each of these first calls reset. The host
 * then forwards keys to handleKey, forwards touches to handlePointer, and calls paint once per
 * frame. paint also advances the blink, commit and hint timers. Edits and actions return through
 * GameCanvas.menuScreen.onCommand or GameCanvas.playState.onUiEvent, chosen by the owner's runtime
 * type.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * CommandListener is used only for the native TextBox path: commandAction receives that box's OK
 * and Cancel commands.
 */
public final class InputMenu
  implements CommandListener
{
  /**
   * When true, openTextEditor hands editing to a native TextBox screen instead of the in-canvas
   * multi-tap editor. It is static, so it applies to every instance.
   */
  public static boolean useTextBox = false;
  public TextBox textBox;
  public Command okCommand = new Command("OK", Command.OK, 1);
  public Command cancelCommand = new Command("Отмена", Command.SCREEN, 2);
  /**
   * Each entry is an Object[] of {Integer color, String line}. appendLog has already wrapped each
   * line to the screen width and keeps the log at 50 entries or fewer.
   */
  public Vector log = new Vector();
  /**
   * Loaded once and shared. Icons, cursor, soft-key labels and bars are all cut from it with clip
   * rectangles, and icons are 16-pixel cells, eight to a row.
   */
  public static Image spriteSheet;
  /**
   * While set, handleKey ignores all input and paint draws the wait box instead of the soft-key
   * labels. reset clears it.
   */
  public boolean busy = false;
  /**
   * Only the runtime type matters: a MenuScreen owner gets actions through menuScreen, a GameWorld
   * owner through playState, and any other owner gets none.
   */
  public Object owner;
  public boolean active = false;
  public boolean visible = false;
  /**
   * Selects paint and key behaviour: 0 is the field list from setItems, 2 is the text viewer from
   * setColoredItems, 4 is the overlay from startIconList.
   */
  public int mode;
  public String title = null;
  public String composing = new String();
  public String editText = new String();
  public int selectedIndex;
  /**
   * Soft-key bitmask. 0x1 or 0x2 enables the left soft key with two different labels, and 0x1 wins
   * when both are set. 0x4 enables the right soft key.
   */
  public int config;
  public boolean editing = false;
  /**
   * Counts painted frames while editing. It sets the cursor blink phase, and reaching 30 commits
   * the pending character.
   */
  public int blinkTimer;
  /**
   * Number of leading characters of editText hidden so the end of the text stays visible. paint
   * moves it by one character per frame.
   */
  public int editScroll;
  public int inputState;
  /**
   * Digit key whose characters are being cycled; commitComposing sets it to -1.
   */
  public int composeKey;
  public int charIndex;
  /**
   * One row per layout, selected by inputState. Entries 0 to 9 are the characters each digit key
   * cycles through, and entry 10 is the layout name shown by the hint.
   */
  public String[][] keyTable = {
    { "0#", " 1.,!?", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9", "abc" }, 
    { "0#", " 1.,!?", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9", "ABC" },
    { "0#", " 1.,!?", "абвг2", "дежз3", "ийкл4", "мноп5", "рсту6", "фхцч7", "шщъы8", "ьэюя9", "абв" },
    { "0#", " 1.,!?", "АБВГ2", "ДЕЖЗ3", "ИЙКЛ4", "МНОП5", "РСТУ6", "ФХЦЧ7", "ШЩЪЫ8", "ЬЭЮЯ9", "АБВ" } };
  /**
   * A type-2 value of length n shows its first n stars, capped at the 12 available.
   */
  public String maskString = "************";
  /**
   * One array per item: the wrapped lines for types 0 and 5 and for mode 2, or {label, value} for
   * the other types.
   */
  public String[][] items = null;
  /**
   * visibleLines and visibleColors hold the slice of the log that refreshVisibleLog copies; paint
   * reads only these copies.
   */
  public String[] visibleLines = null;
  public int[] visibleColors = null;
  /**
   * Mode 2 colour per item, applied to all of that item's wrapped lines.
   */
  public int[] lineColors = null;
  /**
   * Parallel to items. Types 1 and 2 open the editor on FIRE, and 2 is masked. Types 3 and 4 send
   * LEFT and RIGHT to the owner, and 4 also shows an icon. Type 5 is drawn in a different colour
   * from type 0.
   */
  public int[] itemTypes = null;
  public int logLines = 3;
  /**
   * Meaning depends on mode: first visible row in mode 0, index of the first visible item in mode
   * 2, first visible log entry in mode 4.
   */
  public int scrollTop = 0;
  /**
   * Mode 2 only: the wrapped line within items[scrollTop] that is drawn first.
   */
  public int lineOffset = 0;
  /**
   * Total wrapped lines in mode 2; it caps the height of the text box.
   */
  public int count = 0;
  /**
   * Frames left to show the layout name; each paint counts it down.
   */
  public int hintTimer = 0;
  /**
   * Four fifths of the screen width, recomputed by reset. List boxes and text wrapping use it.
   */
  public int menuWidth;
  /**
   * In mode 0, the icon cell per item (used for type 4 only); in mode 4, the icon cell per slot.
   */
  public int[] itemIcons;
  public String[] iconLabels;
  /**
   * Set by setIcon with slot -1 and drawn at the top left. Nothing is drawn while cursorLabel is
   * null.
   */
  public int cursorIcon;
  public String cursorLabel;
  /**
   * Pixel widths of the two status bars at the top right. Each width is the clip width over a bar
   * strip on the sprite sheet, so 0 hides the bar.
   */
  public int firstBarWidth;
  public int secondBarWidth;
  
  public InputMenu()
  {
    try
    {
      // A failed load is swallowed and leaves spriteSheet null, so the next construction tries
      // again.
      if (spriteSheet == null)
        spriteSheet = Image.createImage("/img/ui.png");
    }
    catch (Exception e)
    {
      return;
    }
  }
  
  /**
   * types must have an entry for every value. A type 4 value must read "label\nvalue\nicon" with a
   * decimal icon id, and types 1 to 3 need at least one newline; otherwise substring or parseInt
   * throws.
   */
  public final void setItems(Object owner, String title, int[] types, String[] values, int softKeys)
  {
    reset();
    this.owner = owner;
    this.mode = 0;
    this.title = title;
    this.itemTypes = types;
    this.config = softKeys;
    this.items = new String[values.length][];
    this.itemIcons = new int[values.length];
    int size = this.items.length;
    for (int n = 0; n < size; n++)
      if ((types[n] == 0) || (types[n] == 5))
      {
        // Wrapping uses the menuWidth that reset has just recomputed.
        this.items[n] = 
          wrapText(values[n], this.menuWidth - 2);
      }
      else if (types[n] == 4)
      {
        // Example: "Hat\nRed\n3" gives firstBreak 3 and secondBreak 7, so the label is "Hat", the
        // value is "Red", and icon 3 becomes cell 5.
        int firstBreak = values[n].indexOf('\n');
        int secondBreak = values[n].indexOf('\n', firstBreak + 1);
        System.out.println("ICONLIST " + firstBreak + " " + secondBreak);
        this.items[n] = new String[2];
        this.items[n][0] = values[n].substring(0, firstBreak);
        this.items[n][1] = values[n].substring(firstBreak + 1, secondBreak);
        this.itemIcons[n] = normalizeIconIndex(Integer.parseInt(values[n].substring(secondBreak + 1)));
      }
      else
      {
        // Everything after the first newline becomes the value, so any further newlines stay
        // inside it.
        this.items[n] = new String[2];
        int firstBreak = values[n].indexOf('\n');
        this.items[n][0] = values[n].substring(0, firstBreak);
        this.items[n][1] = values[n].substring(firstBreak + 1);
      }
    // These are set only after every item parses, so a parse exception leaves the menu reset and
    // hidden.
    this.active = true;
    this.visible = true;
  }
  
  private void setColoredItems(Object owner, String title, int[] types, int[] colors, String[] values, int softKeys)
  {
    reset();
    System.out.println("Count " + this.count);
    this.owner = owner;
    this.mode = 2;
    this.title = title;
    this.itemTypes = types;
    this.lineColors = colors;
    this.config = softKeys;
    this.items = new String[values.length][];
    int size = this.items.length;
    // Each value becomes its own group of wrapped lines. count sums them so paint can size the box
    // and the DOWN key knows where the text ends.
    for (int n = 0; n < size; n++)
    {
      this.items[n] = 
        wrapText(values[n], this.menuWidth - 2);
      this.count += this.items[n].length;
    }
    System.out.println("Count " + this.count);
    this.active = true;
    this.visible = true;
  }
  
  public final void showText(Object owner, String text)
  {
    showTextWithTitle(owner, null, text);
  }
  
  public final void showTextWithTitle(Object owner, String title, String text)
  {
    // The fresh int arrays give type 0 and colour 0 for the single block. Soft-key bit 0x4 enables
    // only the right soft key, which reaches the owner as action 0.
    setColoredItems(owner, title, new int[1], new int[1], 
      new String[] { text }, 4);
  }
  
  /**
   * The log is kept and scrolled to its newest lines. slots fixes how many slots setIcon can
   * fill.
   */
  public final void startIconList(int slots)
  {
    reset();
    this.itemIcons = new int[slots];
    // A non-null iconLabels is what lets setIcon fill slots, and paint in mode 4 loops over it.
    this.iconLabels = new String[slots];
    this.scrollTop = (this.log.size() - this.logLines);
    if (this.scrollTop < 0)
      this.scrollTop = 0;
    // With config 0 the list soft-key actions are off; in mode 4 the soft keys close the overlay
    // instead.
    this.config = 0;
    // active stays false here; openTextEditor sets it when typing starts.
    this.visible = true;
    this.mode = 4;
  }
  
  public final String getItemValue(int index)
  {
    // Overlay input has no items, so the typed text is returned whatever the index is. Otherwise
    // index must point to a two-part item.
    if (this.items == null)
      return this.editText;
    return this.items[index][1];
  }
  
  public final void startTextInput()
  {
    // Typing can be started here only from the overlay, and it always starts from empty text.
    if (this.mode != 4)
      return;
    openTextEditor(new String());
  }
  
  private void openTextEditor(String text)
  {
    // On the native path editText stays null until the TextBox's OK command copies its contents
    // in.
    this.editText = null;
    if (useTextBox)
    {
      this.textBox = null;
      // The native box takes at most 80 characters, with any text.
      this.textBox = new TextBox("Редактирование", text, 80, TextField.ANY);
      this.textBox.addCommand(this.okCommand);
      this.textBox.addCommand(this.cancelCommand);
      this.textBox.setCommandListener(this);
      // The game canvas loses the display until commandAction switches back.
      Main.display.setCurrent(this.textBox);
      return;
    }
    // From here paint draws the editor bar and handleKey routes keys to the editor.
    this.active = true;
    this.editText = text;
    this.editing = true;
    this.blinkTimer = 0;
    this.editScroll = 0;
  }
  
  public final void appendLog(String text, int color)
  {
    String[] lines = 
      wrapText(text, GameCanvas.screenWidth - 2);
    // Measured before the new lines are added, so the view follows new text only when it already
    // showed the newest lines.
    boolean atBottom = this.scrollTop >= this.log.size() - this.logLines;
    for (int i = 0; i < lines.length; i++)
      this.log.addElement(new Object[] { new Integer(color), lines[i] });
    // Oldest lines are dropped first. Example: 50 lines at bottom with scrollTop 47, add 2, trim
    // back to 50, and scrollTop is recomputed as 47.
    while (this.log.size() > 50)
      this.log.removeElementAt(0);
    if (atBottom)
    {
      this.scrollTop = (this.log.size() - this.logLines);
      if (this.scrollTop < 0)
        this.scrollTop = 0;
    }
    // The visible copies must be refreshed after every change to the log or to scrollTop.
    refreshVisibleLog();
  }
  
  private void refreshVisibleLog()
  {
    int i;
    // The count shown is the smaller of the entries remaining from scrollTop and logLines.
    // Example: 2 log entries with scrollTop 0 give 2 lines, not 3.
    if ((i = this.log.size() - this.scrollTop) > this.logLines)
      i = this.logLines;
    this.visibleLines = null;
    this.visibleLines = new String[i];
    this.visibleColors = null;
    this.visibleColors = new int[i];
    System.out.println("scrollA " + this.scrollTop);
    for (int i1 = 0; i1 < i; i1++)
    {
      Object[] entry;
      this.visibleColors[i1] = 
        ((Integer)(entry = (Object[])this.log.elementAt(i1 + this.scrollTop))[0])
        .intValue();
      this.visibleLines[i1] = ((String)entry[1]);
    }
  }
  
  public final void setIcon(int slot, int icon, String label)
  {
    // The icon id is converted to a sheet cell only when a label is given; with a null label it is
    // stored raw, and that slot is not drawn.
    if (label != null)
      icon = normalizeIconIndex(icon);
    if (slot == -1)
    {
      this.cursorIcon = icon;
      this.cursorLabel = label;
      return;
    }
    // Outside the overlay iconLabels is null and the call is ignored. Otherwise slot must be below
    // the count passed to startIconList.
    if (this.iconLabels != null)
    {
      this.itemIcons[slot] = icon;
      this.iconLabels[slot] = label;
    }
  }
  
  public final void setBarWidths(int first, int second)
  {
    this.firstBarWidth = first;
    this.secondBarWidth = second;
  }
  
  // Converts an icon id into a cell index on the sprite sheet
  private static int normalizeIconIndex(int id)
  {
    // Worked values: 3 becomes 5, 32768 becomes 11, 32775 becomes 4, and 65536 becomes 20. Ids
    // outside these ranges come back unchanged.
    if ((id >= 0) && (id < 6))
      id += 2;
    else if ((id >= 32768) && (id < 32773))
      id -= 32757;
    else if ((id >= 32773) && (id < 32779))
      id -= 32771;
    else if ((id >= 65536) && (id < 65540))
      id -= 65516;
    return id;
  }
  
  public final void reset()
  {
    try
    {
      // The log, mode, owner, editText, composing and inputState survive reset. Only layout,
      // selection, item and flag state is cleared.
      this.menuWidth = (GameCanvas.screenWidth * 4 / 5);
      this.busy = false;
      this.count = 0;
      if (this.items != null)
      {
        int i = this.items.length;
        for (int i1 = 0; i1 < i; i1++)
          this.items[i1] = null;
        this.items = null;
      }
      this.selectedIndex = 0;
      this.scrollTop = 0;
      this.lineOffset = 0;
      this.lineColors = null;
      this.iconLabels = null;
      this.editing = false;
      this.editScroll = 0;
      this.itemTypes = null;
      this.itemIcons = null;
      this.iconLabels = null;
      this.cursorLabel = null;
      this.title = null;
      this.active = false;
      this.visible = false;
      this.firstBarWidth = 0;
      this.secondBarWidth = 0;
      return;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return;
    }
  }
  
  /**
   * Draws the current mode, then either the editor bar or the soft-key labels, then the layout
   * hint, then the wait box, so later layers cover earlier ones. Each call also changes state:
   * scrollTop in mode 0, editScroll, blinkTimer and hintTimer.
   */
  public final void paint(Graphics g)
  {
    int i;
    int i2;
    if (this.mode == 0)
    {
      if (this.title != null)
      {
        g.setFont(GameCanvas.fonts[1]);
        g.setColor(16777215);
        g.drawString(this.title, 0, 0, 20);
      }
      g.setFont(GameCanvas.fonts[0]);
      int i1;
      // Each row is two font lines tall. Example: height 320 and font 16 give (320 - 32) / 32 = 9
      // rows, and the box top is 160 - 9 * 16 = 16, which centres it.
      if ((i1 = (GameCanvas.screenHeight - 32) / (GameCanvas.fontHeights[0] * 2)) > this.items.length)
        i1 = this.items.length;
      i2 = GameCanvas.screenHeight / 2 - i1 * GameCanvas.fontHeights[0];
      g.setColor(10526880);
      // Centres the menu horizontally. Example: width 240 gives menuWidth 192 and a left edge of
      // 24.
      int i6 = (GameCanvas.screenWidth - this.menuWidth) / 2;
      g.fillRect(i6 - 1, i2 - 1, this.menuWidth + 2, i1 * GameCanvas.fontHeights[0] * 2 + 2);
      g.setColor(16777215);
      g.fillRect(i6, i2, this.menuWidth, i1 * GameCanvas.fontHeights[0] * 2);
      // These two loops slide the window just enough to keep selectedIndex inside the visible
      // rows.
      while (this.selectedIndex < this.scrollTop)
        this.scrollTop -= 1;
      while (this.selectedIndex >= this.scrollTop + i1)
        this.scrollTop += 1;
      for (int i4 = this.scrollTop; (i4 < this.scrollTop + i1) && (i4 < this.items.length); i4++)
      {
        // Clipping to the menu column cuts long text off at the box edge.
        g.setClip(i6, 0, this.menuWidth, GameCanvas.screenHeight);
        if (i4 == this.selectedIndex)
        {
          g.setColor(9085136);
          g.fillRect(i6, i2, this.menuWidth, GameCanvas.fontHeights[0] * 2);
        }
        g.setColor(this.itemTypes[i4] == 5 ? 32768 : 4210752);
        // A single-line item is moved down half a line so it sits centred in its two-line row.
        // Wrapped text items show only their first two lines.
        if (this.items[i4].length == 1)
        {
          g.drawString(this.items[i4][0], i6 + 1, i2 + GameCanvas.fontHeights[0] / 2, 20);
        }
        else
        {
          g.drawString(this.items[i4][0], i6 + 1, i2, 20);
          String value;
          if (this.itemTypes[i4] == 2)
          {
            value = this.maskString.length() > this.items[i4][1].length() ? this.maskString
              .substring(0, this.items[i4][1].length()) : this.maskString;
          }
          else
            value = this.items[i4][1];
          if ((this.itemTypes[i4] == 1) || (this.itemTypes[i4] == 2))
            g.setColor(160);
          else if ((this.itemTypes[i4] == 3) || (this.itemTypes[i4] == 4))
            g.setColor(16752800);
          g.drawString(value, i6 + 1, i2 + GameCanvas.fontHeights[0], 20);
          if (this.itemTypes[i4] == 4)
          {
            // The icon is the smaller of 16 and the row height. It is right-aligned in the menu
            // and centred vertically in the row.
            int i7 = GameCanvas.fontHeights[0] * 2 < 16 ? 
              GameCanvas.fontHeights[0] * 2 : 16;
            int i3 = i6 + this.menuWidth - 16;
            int i8 = i2 + GameCanvas.fontHeights[0] - i7 / 2;
            g.setClip(i3, i8, 16, i7);
            // The sheet is shifted so the chosen cell lands in the clip. Example: cell 11 is
            // column 3, row 1, so the sheet is drawn 48 pixels left and 16 pixels up of the clip.
            g.drawImage(spriteSheet, i3 - 16 * (this.itemIcons[i4] % 8), 
              i8 - 16 * (this.itemIcons[i4] / 8), 20);
            g.setClip(i6, 0, this.menuWidth, GameCanvas.screenHeight);
          }
        }
        i2 += GameCanvas.fontHeights[0] * 2;
      }
    }
    else if (this.mode == 2)
    {
      if (this.title != null)
      {
        g.setFont(GameCanvas.fonts[1]);
        g.setColor(16777215);
        g.drawString(this.title, 0, 0, 20);
      }
      g.setFont(GameCanvas.fonts[0]);
      int i1;
      if ((i1 = (GameCanvas.screenHeight - 32) / GameCanvas.fontHeights[0]) > this.count)
        i1 = this.count;
      i2 = GameCanvas.screenHeight / 2 - i1 * GameCanvas.fontHeights[0] / 2;
      g.setColor(10526880);
      int i5 = (GameCanvas.screenWidth - this.menuWidth) / 2;
      g.fillRect(i5 - 1, i2 - 1, this.menuWidth + 2, i1 * GameCanvas.fontHeights[0] + 2);
      g.setColor(16777215);
      g.fillRect(i5, i2, this.menuWidth, i1 * GameCanvas.fontHeights[0]);
      // Draw wrapped lines from the scroll position until the box is full
      int drawn = 0;
      // Drawing starts at lineOffset of the scrollTop item. Setting i to items.length ends the
      // outer loop once the box is full.
      for (i = this.scrollTop; i < this.items.length; i++)
      {
        g.setColor(this.lineColors[i]);
        for (int i3 = i == this.scrollTop ? this.lineOffset : 0; i3 < this.items[i].length; i3++)
        {
          if (drawn >= i1)
          {
            i = this.items.length;
            break;
          }
          g.drawString(this.items[i][i3], i5 + 1, i2, 20);
          i2 += GameCanvas.fontHeights[0];
          drawn++;
        }
      }
    }
    else if (this.mode == 4)
    {
      g.setFont(GameCanvas.fonts[0]);
      int i1;
      if (this.editing)
      {
        // While editing, a bottom band the height of the larger of the font height and 16 is
        // reserved for the editor bar, and the log panel sits above it.
        i = 
          GameCanvas.fontHeights[0] < 16 ? 16 : GameCanvas.fontHeights[0];
        i1 = i;
      }
      else
      {
        i1 = 0;
      }
      if (this.visibleLines != null)
      {
        g.setColor(16777215);
        i1 += this.visibleLines.length * GameCanvas.fontHeights[0];
        g.fillRect(0, GameCanvas.screenHeight - i1, GameCanvas.screenWidth, i1);
        i = GameCanvas.screenHeight - i1;
        for (int i3 = 0; i3 < this.visibleLines.length; i3++)
        {
          g.setColor(this.visibleColors[i3]);
          g.drawString(this.visibleLines[i3], 1, i, 20);
          i += GameCanvas.fontHeights[0];
        }
      }
      g.setColor(16777215);
      // i1 is reused here as the offset that centres a text line in a 16-pixel icon row.
      i1 = (16 - GameCanvas.fontHeights[0]) / 2;
      if (this.cursorLabel != null)
      {
        g.setClip(16, 0, 16, 16);
        // The sheet offset 16 * (1 - column) places the cursor cell at x 16, and its label starts
        // at x 34.
        g.drawImage(spriteSheet, 
          16 * (1 - this.cursorIcon % 8), -16 * (this.cursorIcon / 8), 20);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.drawString(this.cursorLabel, 34, i1, 20);
      }
      i = 16;
      // Slots with labels stack down from y 16; null slots are skipped and leave no gap.
      for (int i6 = 0; i6 < this.iconLabels.length; i6++)
        if (this.iconLabels[i6] != null)
        {
          g.setClip(0, i, 16, 16);
          g.drawImage(spriteSheet, -16 * (this.itemIcons[i6] % 8), 
            i - 16 * (this.itemIcons[i6] / 8), 20);
          g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
          g.drawString(this.iconLabels[i6], 18, i + i1, 20);
          i += 16;
        }
      i2 = (GameCanvas.screenWidth - 8) / 2;
      int i7 = (GameCanvas.screenHeight - 8) / 2;
      g.setClip(i2, i7, 8, 8);
      // The 8-by-8 crosshair is cut from sheet position (40, 16) and centred on screen.
      g.drawImage(spriteSheet, i2 - 40, i7 - 16, 20);
      // Both bars show sheet pixels from x 64; the first reveals sheet row 48 and the second,
      // clipped at y 8, reveals row 56.
      g.setClip(GameCanvas.screenWidth - 80, 0, this.firstBarWidth, 8);
      g.drawImage(spriteSheet, GameCanvas.screenWidth - 144, -48, 20);
      g.setClip(GameCanvas.screenWidth - 80, 8, this.secondBarWidth, 8);
      g.drawImage(spriteSheet, 
        GameCanvas.screenWidth - 144, -48, 20);
    }
    if (this.editing)
    {
      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      g.setColor(8429823);
      g.fillRect(0, GameCanvas.screenHeight - GameCanvas.fontHeights[0], 
        GameCanvas.screenWidth, GameCanvas.fontHeights[0]);
      i = GameCanvas.screenHeight - GameCanvas.fontHeights[0];
      g.setColor(160);
      // Text starts at x 36 so it clears the 32-pixel soft-key label on the left.
      g.drawString(this.editText.substring(this.editScroll), 36, i, 20);
      // i2 is where the text ends. Once it falls below half the screen width, one hidden character
      // is brought back per frame.
      if ((i2 = 36 + 
        GameCanvas.fonts[0].stringWidth(this.editText.substring(this.editScroll))) < 
        GameCanvas.screenWidth / 2)
      {
        if (this.editScroll > 0)
          this.editScroll -= 1;
      }
      // With blinkTimer at 0 to 14 the cursor shows, and at 15 to 29 it hides. A pending character
      // is always shown.
      if ((this.blinkTimer / 15 % 2 == 0) || 
        (this.composing.length() > 0))
      {
        if (this.composing.length() > 0)
        {
          g.setColor(10502144);
          g.drawString(this.composing, i2, i, 20);
          // When the pending character reaches the right margin, one more leading character is
          // hidden on each frame.
          if (i2 + GameCanvas.fonts[0].stringWidth(this.composing) >= GameCanvas.screenWidth - 36)
            this.editScroll += 1;
        }
        else
        {
          g.setClip(i2 - 4, i, 8, 
            GameCanvas.fontHeights[0] < 16 ? GameCanvas.fontHeights[0] : 16);
          // The cursor is cut from sheet position (32, 16) and centred on the text end.
          g.drawImage(spriteSheet, i2 - 36, i - 16, 20);
        }
      }
      this.blinkTimer += 1;
      // Each key press resets blinkTimer, so 30 frames without a key press commits the pending
      // character.
      if (this.blinkTimer >= 30)
        commitComposing();
      g.setClip(0, GameCanvas.screenHeight - 16, 32, 16);
      g.drawImage(spriteSheet, -32, GameCanvas.screenHeight - 64, 20);
      g.setClip(GameCanvas.screenWidth - 32, GameCanvas.screenHeight - 16, 32, 16);
      g.drawImage(spriteSheet, 
        GameCanvas.screenWidth - 64, GameCanvas.screenHeight - 48, 20);
    }
    else if (!this.busy)
    {
      // The left label comes from sheet row 48 for bit 0x1 or row 32 for bit 0x2. The right label
      // for bit 0x4 is the same cell the editor uses.
      if ((this.config & 0x1) != 0)
      {
        g.setClip(0, GameCanvas.screenHeight - 16, 32, 16);
        g.drawImage(spriteSheet, 0, GameCanvas.screenHeight - 64, 20);
      }
      else if ((this.config & 0x2) != 0)
      {
        g.setClip(0, GameCanvas.screenHeight - 16, 32, 16);
        g.drawImage(spriteSheet, 0, GameCanvas.screenHeight - 48, 20);
      }
      if ((this.config & 0x4) != 0)
      {
        g.setClip(GameCanvas.screenWidth - 32, GameCanvas.screenHeight - 16, 32, 16);
        g.drawImage(spriteSheet, 
          GameCanvas.screenWidth - 64, GameCanvas.screenHeight - 48, 20);
      }
    }
    if (this.hintTimer > 0)
    {
      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      g.setColor(16777215);
      // The hint is entry 10 of the current layout, right-aligned on a white strip at the top.
      i2 = GameCanvas.fonts[0].stringWidth(this.keyTable[this.inputState][10]);
      g.fillRect(GameCanvas.screenWidth - i2, 0, i2, GameCanvas.fontHeights[0]);
      g.setColor(0);
      g.drawString(this.keyTable[this.inputState][10], GameCanvas.screenWidth - i2, 0, 20);
      this.hintTimer -= 1;
    }
    if (this.busy)
    {
      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      g.setColor(4210848);
      // The wait box is drawn over everything and its text is centred on screen.
      i2 = GameCanvas.fonts[0].stringWidth("Подождите...");
      int i5 = (GameCanvas.screenHeight - GameCanvas.fontHeights[0]) / 2;
      g.fillRect((GameCanvas.screenWidth - i2) / 2 - 2, i5 - 2, i2 + 
        4, GameCanvas.fontHeights[0] + 4);
      g.setColor(16752800);
      g.fillRect((GameCanvas.screenWidth - i2) / 2 - 1, i5 - 1, i2 + 
        2, GameCanvas.fontHeights[0] + 2);
      g.setColor(4210752);
      g.drawString("Подождите...", (GameCanvas.screenWidth - i2) / 2, i5, 20);
    }
  }
  
  private void commitComposing()
  {
    // Does nothing when no key is pending, so calling it twice cannot append twice.
    if (this.composeKey >= 0)
    {
      this.editText += this.composing;
      this.composeKey = -1;
      this.composing = "";
      this.blinkTimer = 0;
    }
  }
  
  /**
   * Editor keys are handled first and always return. Outside the editor, UP and DOWN come next,
   * then overlay closing, LEFT and RIGHT actions, soft keys, and finally FIRE.
   */
  public final void handleKey(int code)
  {
    if (this.busy)
      return;
    int gameAction = -1;
    try
    {
      // For a key code the device does not recognise, getGameAction throws, and gameAction stays
      // -1.
      gameAction = Main.gameCanvas.getGameAction(code);
    }
    catch (Exception e)
    {
      System.out.println("Cannot get gameAction.");
    }
    if (this.editing)
    {
      if (code == GameCanvas.leftSoftKey)
      {
        // The pending character is committed first, so backspace removes it. Example: "ab" with
        // "c" pending commits to "abc" and becomes "ab".
        commitComposing();
        int length;
        if ((length = this.editText.length()) > 0)
          this.editText = this.editText.substring(0, length - 1);
        return;
      }
      int keyNumber = -1;
      switch (code)
      {
      case Canvas.KEY_NUM0:
        keyNumber = 0;
        break;
      case Canvas.KEY_NUM1:
        keyNumber = 1;
        break;
      case Canvas.KEY_NUM2:
        keyNumber = 2;
        break;
      case Canvas.KEY_NUM3:
        keyNumber = 3;
        break;
      case Canvas.KEY_NUM4:
        keyNumber = 4;
        break;
      case Canvas.KEY_NUM5:
        keyNumber = 5;
        break;
      case Canvas.KEY_NUM6:
        keyNumber = 6;
        break;
      case Canvas.KEY_NUM7:
        keyNumber = 7;
        break;
      case Canvas.KEY_NUM8:
        keyNumber = 8;
        break;
      case Canvas.KEY_NUM9:
        keyNumber = 9;
      }
      if (keyNumber >= 0)
      {
        // A different key commits the old character and starts at the new key's first character.
        // Pressing the same key cycles: in layout 0, key 2 gives a, b, c, 2, then a again.
        if (this.composeKey != keyNumber)
        {
          commitComposing();
          this.charIndex = 0;
          this.composeKey = keyNumber;
        }
        else
        {
          this.charIndex = ((this.charIndex + 1) % this.keyTable[this.inputState][this.composeKey].length());
        }
        this.composing = this.keyTable[this.inputState][this.composeKey].substring(this.charIndex, this.charIndex + 1);
        this.blinkTimer = 0;
        return;
      }
      // FIRE and RIGHT both commit the pending character, but only FIRE or
      // the right soft key ends editing.
      if ((gameAction == Canvas.FIRE) || (gameAction == Canvas.RIGHT) || (code == GameCanvas.rightSoftKey))
      {
        commitComposing();
        // RIGHT stops here, so it only commits and editing continues.
        if (gameAction != Canvas.RIGHT)
        {
          this.editing = false;
          if (this.items != null)
          {
            this.items[this.selectedIndex][1] = this.editText;
          }
          else
          {
            // With no items, the finished overlay text is reported as event (0, 0) to playState,
            // whatever type the owner is.
            GameCanvas.playState.onUiEvent(0, 0);
            this.active = false;
          }
        }
      }
      else if (code == Canvas.KEY_POUND)
      {
        // '#' cycles the layout and shows the layout name for 100 frames.
        commitComposing();
        // There are four layouts, so pressing '#' four times returns to the first.
        this.inputState = ((this.inputState + 1) % this.keyTable.length);
        this.hintTimer = 100;
        System.out.println("now inputState " + this.inputState);
      }
      return;
    }
    if (gameAction == Canvas.UP)
    {
      if (this.mode == 2)
      {
        // Steps back one wrapped line, moving to the previous item's last line when needed.
        // Example: scrollTop 2 with lineOffset 0 becomes scrollTop 1 with lineOffset at that
        // item's last line.
        if ((this.scrollTop != 0) || (this.lineOffset != 0))
        {
          this.lineOffset -= 1;
          if (this.lineOffset < 0)
          {
            this.scrollTop -= 1;
            this.lineOffset = (this.items[this.scrollTop].length - 1);
          }
        }
      }
      else if (this.mode == 4)
      {
        this.scrollTop -= 1;
        if (this.scrollTop < 0)
          this.scrollTop = 0;
        refreshVisibleLog();
      }
      else if (this.selectedIndex > 0)
      {
        this.selectedIndex -= 1;
      }
    }
    else if (gameAction == Canvas.DOWN)
    {
      if (this.mode == 2)
      {
        // Stops when the first drawn line is the last line of the last item.
        if ((this.scrollTop != this.items.length - 1) || (this.lineOffset != this.items[this.scrollTop].length - 1))
        {
          this.lineOffset += 1;
          if (this.lineOffset >= this.items[this.scrollTop].length)
          {
            this.scrollTop += 1;
            this.lineOffset = 0;
          }
        }
      }
      else if (this.mode == 4)
      {
        System.out.println("scrollA was " + this.scrollTop);
        this.scrollTop += 1;
        // Clamps so the window never starts past the newest logLines entries.
        if (this.scrollTop > this.log.size() - this.logLines)
          this.scrollTop = (this.log.size() - this.logLines);
        if (this.scrollTop < 0)
          this.scrollTop = 0;
        refreshVisibleLog();
      }
      else if (this.selectedIndex < this.items.length - 1)
      {
        this.selectedIndex += 1;
      }
    }
    else if ((this.mode == 4) && (
      (code == GameCanvas.leftSoftKey) || (code == GameCanvas.rightSoftKey)))
    {
      // Either soft key closes the overlay and jumps back to the newest log lines. This check runs
      // before the config checks, so in mode 4 the soft keys never reach the owner.
      this.scrollTop = (this.log.size() - this.logLines);
      if (this.scrollTop < 0)
        this.scrollTop = 0;
      this.active = false;
      refreshVisibleLog();
    }
    else if ((gameAction == Canvas.LEFT) && (this.itemTypes != null) && ((this.itemTypes[this.selectedIndex] == 3) || (this.itemTypes[this.selectedIndex] == 4)))
    {
      // LEFT reports action -3 and RIGHT reports -2 for the selected item.
      if ((this.owner instanceof MenuScreen))
        GameCanvas.menuScreen.onCommand(this.selectedIndex, -3);
      else if ((this.owner instanceof GameWorld))
        GameCanvas.playState.onUiEvent(this.selectedIndex, -3);
    }
    else if ((gameAction == Canvas.RIGHT) && (this.itemTypes != null) && ((this.itemTypes[this.selectedIndex] == 3) || (this.itemTypes[this.selectedIndex] == 4)))
    {
      if ((this.owner instanceof MenuScreen))
        GameCanvas.menuScreen.onCommand(this.selectedIndex, -2);
      else if ((this.owner instanceof GameWorld))
        GameCanvas.playState.onUiEvent(this.selectedIndex, -2);
    }
    else if ((code == GameCanvas.leftSoftKey) && (((this.config & 0x1) != 0) || ((this.config & 0x2) != 0)))
    {
      // The left soft key reports -1 and the right soft key reports 0, and only when the matching
      // config bit is set.
      if ((this.owner instanceof MenuScreen))
        GameCanvas.menuScreen.onCommand(this.selectedIndex, -1);
      else if ((this.owner instanceof GameWorld))
        GameCanvas.playState.onUiEvent(this.selectedIndex, -1);
    }
    else if ((code == GameCanvas.rightSoftKey) && ((this.config & 0x4) != 0))
    {
      System.out.println("RSK");
      if ((this.owner instanceof MenuScreen))
        GameCanvas.menuScreen.onCommand(this.selectedIndex, 0);
      else if ((this.owner instanceof GameWorld))
        GameCanvas.playState.onUiEvent(this.selectedIndex, 0);
    }
    else if ((this.mode == 0) && 
      (gameAction == Canvas.FIRE) && 
      (this.itemTypes[this.selectedIndex] >= 1) && 
      (this.itemTypes[this.selectedIndex] <= 2))
    {
      // The editor starts from the field's current value. finishing with FIRE or the right soft
      // key writes the result back into the same field.
      openTextEditor(this.items[this.selectedIndex][1]);
    }
  }
  
  // Translates a touch position into the matching key press
  public final void handlePointer(int x, int y)
  {
    System.out.println("y " + y + " " + GameCanvas.screenHeight);
    int code;
    // The bottom 16 pixels act as the two soft keys, split at half the screen width.
    if (y > GameCanvas.screenHeight - 16)
    {
      if (x < GameCanvas.screenWidth / 2)
      {
        code = GameCanvas.leftSoftKey;
      }
      else
      {
        code = GameCanvas.rightSoftKey;
      }
    }
    else if (y < GameCanvas.screenHeight / 4)
    {
      code = Canvas.KEY_NUM2;
    }
    else if (y >= GameCanvas.screenHeight * 3 / 4)
    {
      code = Canvas.KEY_NUM8;
    }
    else if (x < GameCanvas.screenWidth / 4)
    {
      code = Canvas.KEY_NUM4;
    }
    else if (x >= GameCanvas.screenWidth * 3 / 4)
    {
      code = Canvas.KEY_NUM6;
    }
    else
    {
      return;
    }
    // While editing, these taps arrive as digit keys and type characters.
    handleKey(code);
  }
  
  public final void commandAction(Command command, Displayable displayable)
  {
    if (command == this.cancelCommand)
    {
      // Cancel leaves editText null, as openTextEditor set it.
      this.editing = false;
    }
    else
    {
      // Any other command returns without restoring the game canvas.
      if (command != this.okCommand)
        return;
      this.editText = this.textBox.getString();
      if (this.items != null)
        this.items[this.selectedIndex][1] = this.editText;
      else
        GameCanvas.playState.onUiEvent(0, 0);
    }
    // OK and Cancel both hand the display back to the game canvas in full-screen mode.
    Main.display.setCurrent(Main.gameCanvas);
    Main.gameCanvas.setFullScreenMode(true);
  }
  
  // Splits text into lines that fit the given pixel width, breaking at spaces and newlines
  private static String[] wrapText(String text, int width)
  {
    // Widths are measured with fonts[0], so the result depends on that font's metrics.
    Vector lines = new Vector();
    int breakAt = 0;
    char[] chars = text.toCharArray();
    StringBuffer line = new StringBuffer();
    for (int k = 0; k < chars.length; k++)
    {
      // breakAt holds the buffer length just before the last space, so a break cuts the line at
      // that space. The breakAt++ below keeps the space out of the next line. A line with no space
      // (breakAt 0) breaks before the character that overflowed, which starts the next line.
      if (chars[k] == ' ')
        breakAt = line.length();
      if (chars[k] == '\n')
      {
        lines.addElement(line.toString());
        line = new StringBuffer();
        breakAt = 0;
      }
      else
      {
        // A '\r' is dropped but still triggers the width check below.
        if (chars[k] != '\r')
          line.append(chars[k]);
        if (GameCanvas.fonts[0].stringWidth(line.toString()) <= width)
          continue;
        if (breakAt == 0)
          breakAt = line.length() - 1;
        // Example: if "hello worl" overflows, breakAt is 5, so "hello" is emitted. The space at
        // index 5 moves breakAt to 6, and "worl" carries over.
        lines.addElement(line.toString().substring(0, breakAt));
        if (line.charAt(breakAt) == ' ')
          breakAt++;
        line = 
          new StringBuffer(line.toString().substring(breakAt));
        breakAt = 0;
      }
    }
    // Empty text still yields one empty line, so callers always get at least one line.
    if ((line.length() > 0) || (lines.size() == 0))
      lines.addElement(line.toString());
    String[] result = new String[lines.size()];
    int count = lines.size();
    for (int n = 0; n < count; n++)
      result[n] = ((String)lines.elementAt(n));
    System.out.println("Parse " + result.length);
    return result;
  }
}
