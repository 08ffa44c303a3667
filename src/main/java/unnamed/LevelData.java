/*
 * Lays out and runs one menu page. layout splits the page's text into lines and reads the "#A"
 * item code and "#O" option code in each, then positions the lines inside the page rectangle taken
 * from spriteDefs. update runs once a frame while a page is shown, laying the page out again so
 * changed flags or options appear. It then handles keys, taps and drags by moving the selection,
 * scrolling, or running the selected item's action through the game's runAction. draw paints the
 * visible lines and reports through scrollHint whether more lie below.
 */
package unnamed;

// The menu: shows one page (a row of spriteDefs) with the items of its text, and runs them.
public class LevelData {
    /**
     * -1 until the first showMenu with a non-negative page.
     */
    public int id = -1;
    public boolean visible;
    // set by the device's Back command: acts as the page's back key
    public boolean pauseRequested;
    // the page's rectangle; height is the band above it, where drawHudLayer puts a page's title
    public int x;
    public int y;
    public int width;
    public int height;
    /**
     * y plus the page height; lines outside y to bottom are clipped.
     */
    public int bottom;

    private IncaJewelsGame game;
    private StringBuffer[] lines = new StringBuffer[80];
    // per shown line: action, value, param of its item (action -1 when the line is no item), option row shown (-1 none)
    private int[][] items = new int[80][4];
    private int lineCount;
    private int lineHeight;
    /**
     * Index into lines of the highlighted item line, or -1 when the page has none.
     */
    private int selected;
    /**
     * Pixels the lines are moved up; a drag keeps it between 0 and how far the content overruns
     * bottom.
     */
    private int scroll;
    /**
     * y of the first line before scrolling, moved down to centre short content when the page has
     * VCENTER set.
     */
    private int top;

    public LevelData(IncaJewelsGame game) {
        this.game = game;
    }

    /**
     * A negative page only hides the menu and keeps id. The selection starts at -1 so that
     * moveSelection(1) picks the first item line.
     */
    public void showMenu(int page) {
        visible = page >= 0;
        if (!visible) {
            return;
        }
        id = page;
        scroll = 0;
        game.needsRedraw = true;
        layout();
        selected = -1;
        moveSelection(1);
        game.buttonLayout = 1;
        game.updateButtons();
    }

    // a spriteDefs size: -1 the default, -(k + 2) layoutPositions[k]
    private int size(int value, int fallback) {
        // Example: -3 gives layoutPositions[1], and 120 gives 120.
        return value == -1 ? fallback : value < -1 ? game.layoutPositions[-value - 2] : value;
    }

    private Viewport font() {
        // Column 11 of the page names the font; when that font is absent, sprites[86] is used.
        int number = game.spriteDefs[id][11];
        return game.fonts != null && number < game.fonts.length && game.fonts[number] != null ? game.fonts[number] : game.sprites[86];
    }

    // splits the page text into its shown lines and finds their items
    private void layout() {
        int[] page = game.spriteDefs[id];
        String text = page[0] >= 0 && game.currentText[page[0]] != null ? game.currentText[page[0]].toString() : "";
        lineCount = 0;
        // start runs up to text.length(), so an empty text or a final '\n' still yields one empty
        // line; at most 80 lines are kept.
        for (int start = 0; start <= text.length() && lineCount < lines.length; start++) {
            int end = start;
            while (end < text.length() && text.charAt(end) != '\n') {
                end++;
            }
            String line = text.substring(start, end);
            int code = line.indexOf("#A");
            int option = line.indexOf("#O");
            items[lineCount][0] = -1;
            items[lineCount][3] = option >= 0 ? Integer.parseInt(line.substring(option + 2, option + 5)) : -1;
            // "#A" is followed by a 3-digit action, a 2-digit value, a 2-digit param, one
            // character, then a 2-digit number that decides whether the line shows. So
            // "Play#A0010203V05" is action 1, value 2, param 3, shown only while flags[4] is
            // non-zero.
            if (code >= 0 && code + 12 <= line.length()) {
                int shownBy = Integer.parseInt(line.substring(code + 10, code + 12));
                // Values 1 to 49 hide the line while flags[n - 1] is 0, and values above 50 hide
                // it while flags[n - 51] is set; 0 and 50 never hide it. Hidden lines take no
                // slot.
                if (shownBy > 0 && shownBy < 50 && game.flags[shownBy - 1] == 0 || shownBy > 50 && game.flags[shownBy - 51] != 0) {
                    start = end;
                    continue;
                }
                items[lineCount][0] = Integer.parseInt(line.substring(code + 2, code + 5));
                items[lineCount][1] = Integer.parseInt(line.substring(code + 5, code + 7));
                items[lineCount][2] = Integer.parseInt(line.substring(code + 7, code + 9));
            }
            lines[lineCount++] = game.stateManager.expand(new StringBuffer(line));
            start = end;
        }
        lineHeight = font().height + 4;
        int content = lineCount * lineHeight;
        width = size(page[3], game.stateWidth);
        // By default the page is as high as its lines, but no higher than the screen less two
        // button heights.
        int pageHeight = size(page[4], Math.min(content, game.stateHeight - 2 * game.buttonHeight));
        x = size(page[1], (game.stateWidth - width) / 2);
        y = size(page[2], (game.stateHeight - pageHeight) / 2);
        height = y;
        bottom = y + pageHeight;
        top = (page[5] & Buffer.VCENTER) != 0 && content < pageHeight ? y + (pageHeight - content) / 2 : y;
        // On touch devices showing the menu buttons, hints end at the top of the first button.
        game.hintBottom = game.buttonLayout == 1 && game.touchEnabled ? game.itemTable[game.menuSlots[1][0]][5] : game.stateHeight;
    }

    private void moveSelection(int step) {
        for (int i = selected + step; i >= 0 && i < lineCount; i += step) {
            if (items[i][0] != -1) {
                selected = i;
                break;
            }
        }
        if (selected >= 0) {
            int lineTop = top + selected * lineHeight - scroll;
            if (lineTop < y) {
                scroll -= y - lineTop;
            } else if (lineTop + lineHeight > bottom) {
                scroll += lineTop + lineHeight - bottom;
            }
        }
    }

    // runs the selected line's item; step cycles the option that the line shows
    private void choose(int step) {
        if (selected < 0 || items[selected][0] == -1) {
            return;
        }
        if (items[selected][3] >= 0) {
            int[] option = game.options[items[selected][3]];
            // option[0] picks one of the option.length - 1 choices and wraps around; adding length
            // - 1 keeps a step of -1 from going negative. With 3 choices, 2 + 1 gives 0 and 0 - 1
            // gives 2. The item's action runs after the change.
            option[0] = (option[0] + step + option.length - 1) % (option.length - 1);
        }
        game.runAction(items[selected][0], items[selected][1], items[selected][2]);
    }

    public void update() {
        layout();
        StateManager keys = game.stateManager;
        int[] page = game.spriteDefs[id];
        int held = keys.keysHeld;
        // keysHeld is consumed here so that nothing else handles the same keys this frame; only
        // the first matching case below acts.
        keys.keysHeld = 0;
        if (pauseRequested) {
            pauseRequested = false;
            game.runAction(page[6], page[7], 0);
        } else if ((held & 0x800) != 0) {
            // Column 9 (and column 10 below) of the page names a menuDefs row whose columns 1 and
            // 2 are the action and value; -1 falls back to the default.
            if (page[9] != -1) {
                game.runAction(game.menuDefs[page[9]][1], game.menuDefs[page[9]][2], 0);
            } else {
                choose(1);
            }
        } else if ((held & 0x2000) != 0) {
            if (page[10] != -1) {
                game.runAction(game.menuDefs[page[10]][1], game.menuDefs[page[10]][2], 0);
            } else {
                game.runAction(page[6], page[7], 0);
            }
        } else if ((held & (1 | 0x40)) != 0) {
            moveSelection(-1);
        } else if ((held & (2 | 0x1000)) != 0) {
            moveSelection(1);
        } else if ((held & (0x10000 | 0x200)) != 0) {
            choose(1);
        } else if ((held & (4 | 8 | 0x100 | 0x400)) != 0 && selected >= 0 && items[selected][3] >= 0) {
            choose((held & (8 | 0x400)) != 0 ? 1 : -1);
        } else if (game.touchEvent == game.touchTap) {
            game.touchEvent = game.touchNone;
            int line = (game.touchY - top + scroll) / lineHeight;
            if (game.touchY >= y && game.touchY < bottom && line >= 0 && line < lineCount && items[line][0] != -1) {
                selected = line;
                choose(1);
            }
        } else if (game.touchEvent == game.touchPress && game.dragDy != 0) {
            // Scroll follows the drag and is clamped to the content; moving dragOriginY and
            // zeroing dragDy makes each part of a drag count only once.
            int most = Math.max(0, top + lineCount * lineHeight - bottom);
            scroll = Math.max(0, Math.min(most, scroll - game.dragDy));
            game.dragOriginY = game.touchY;
            game.dragDy = 0;
        }
    }

    // draws the lines that showMenu and update laid out
    public void draw(Buffer buffer) {
        game.drawBackdrop(this, buffer);
        Viewport font = font();
        int anchor = game.spriteDefs[id][5] & Buffer.HCENTER;
        buffer.setClip(x, y, width, bottom - y);
        for (int i = 0; i < lineCount; i++) {
            int lineTop = top + i * lineHeight - scroll;
            if (i == selected) {
                buffer.setColor(0x604010);
                buffer.fillRect(x + 8, lineTop, width - 16, lineHeight);
            }
            if (lineTop + lineHeight > y && lineTop < bottom) {
                // Centred pages draw each line about x + width / 2, others 12 pixels in; only
                // lines overlapping the page band are drawn.
                game.stateManager.drawText(buffer, font, anchor != 0 ? x + width / 2 : x + 12, lineTop + 2, lines[i], -1, 0xffffff, anchor, 0);
            }
        }
        game.scrollHint = top + lineCount * lineHeight - scroll > bottom;
        // The clip goes back to the full screen before drawHudLayer.
        buffer.setClip(0, 0, game.stateWidth, game.stateHeight);
        game.drawHudLayer(this, buffer);
    }
}
