import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {

    public static int score;

    /**
     * Game loop state: 0 idle, 1 new game, 2 burst animation, 3 falling,
     * 4 match check, 6 refill, 7 no game under way, 8 busy, 9 swapping.
     */
    public static int state;

    public static Thread gameThread;

    public static boolean visible;

    public static boolean finished;

    /**
     * Play field occupies columns 3..8 and rows 3..9; the border cells stay empty.
     * Values 1..7 are balls, 8..10 are burst animation frames.
     */
    public static int[][] board = new int[12][13];

    public static int[][] offsetX = new int[12][13];

    public static int[][] offsetY = new int[12][13];

    public static int cursorCol;

    public static int cursorRow;

    public static int cursorVertical;

    public static int helpStage;

    public static boolean animating;

    /**
     * Current screen: 0 game, 1 menu, 2 about, 3 credits, 4 help, 5 high scores.
     */
    public static int screen;

    public static int swapping;

    public static Image buffer;

    public static Graphics bufferGraphics;

    public static Random random;

    public static int menuIndex;

    public static Command currentCommand;

    public static TextPager helpDialog;

    public static TextPager aboutDialog;

    public static TextPager creditsDialog;

    public static TextPager highScoresDialog;

    public boolean returnToMenu;

    public final void showScreen(final int id) {
        switch (id) {
            case 4:
                if (helpDialog == null) {
                    helpDialog = new TextPager("Help", "Use <Navigation Keys> or <2>, <4>, <6>, <8> to move the cursor over the playing field.\nPress <1>, <3>, <7>, <9> to rotate the cursor.\nPress <5> to switch the balls inside the cursor.\nThe goal is to earn the most points by removing groups of at least 3 identical balls connected horizontally or vertically. You get 5 points for each group of 3 and 5 more points for each additional ball removed at the same time. The game ends when you cannot make a group of 3.\nIf you have questions, send them to support\n@games.example.");
                }
                break;

            case 3:
                if (creditsDialog == null) {
                    creditsDialog = new TextPager("Credits", "Example Games Team\n \nProgrammers:\nAlan Smith\nBrian Jones\nCarl Brown\n \nDesigner:\nDana White\n \nArtists:\nEvan Green\nFrank Black\n \nTechnical Writer:\nGrace Hill\n \nTesters:\nHelen Stone\nIrene Wood\n \nProducers:\nJack Miller\nKevin Moore\n \nExecutive Producer:\nLaura Young\n");
                }
                break;

            case 2:
                if (aboutDialog == null) {
                    aboutDialog = new TextPager("About", "Funny Balls(TM)\nVersion 05.04.06\n\u00a92003 Example Games Ltd. Published and distributed under license by Example Games Ltd. Example Games(TM) is a trademark of Example Games Ltd. All Rights Reserved.");
                }
                break;

            case 5:
                String text = "";
                for (int i = 0; i < 5; i++) {
                    text = text + HighScores.names[i].trim() + "\u0001" + HighScores.scores[i] + "\n";
                }
                highScoresDialog = new TextPager("High Scores", text, true);
                break;

            default:
                break;
        }
        screen = id;
        if (id == 5) {
            addCommand(FB.confirmCmd);
        } else {
            addCommand(FB.pauseCmd);
        }
        if (FB.display.getCurrent() != this) {
            FB.display.setCurrent(this);
        } else {
            repaint(); 
        }
    }

    public final void refresh() {
        this.repaint();
        this.serviceRepaints();
    }

    public final void showMenu(final int index) {
        screen = 1;
        menuIndex = index;
        returnToMenu = false;
        addCommand(FB.selectCmd);
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
        if (FB.display.getCurrent() != this) {
            FB.display.setCurrent(this);
        } else {
            repaint(); 
        }
    }

    public final void handleGameKey(int key) {
        if (key == Canvas.KEY_NUM5 && state == 0) {
            int destCol = cursorCol + 3 + 1 - cursorVertical;
            int destRow = cursorRow + 3 + cursorVertical;
            int temp = board[cursorCol + 3][cursorRow + 3];
            board[cursorCol + 3][cursorRow + 3] = board[destCol][destRow];
            board[destCol][destRow] = temp;
            if (!hasMatch()) {
                board[destCol][destRow] = board[cursorCol + 3][cursorRow + 3];
                board[cursorCol + 3][cursorRow + 3] = temp;
                swapBalls();
                swapBalls();
                state = 0;
                refresh();
            } else {
                board[destCol][destRow] = board[cursorCol + 3][cursorRow + 3];
                board[cursorCol + 3][cursorRow + 3] = temp;
                swapBalls();
            }
        }
        if (key == Canvas.KEY_NUM1 || key == Canvas.KEY_NUM3 || key == Canvas.KEY_NUM7 || key == Canvas.KEY_NUM9) {
            cursorVertical = 1 - cursorVertical;
            if (cursorVertical != 0 && cursorRow == 6) {
                cursorRow--;
            }
            if (cursorVertical == 0 && cursorCol == 5) {
                cursorCol--;
            }
        } else if (key == getKeyCode(Canvas.LEFT) || key == Canvas.KEY_NUM4) {
            if (cursorCol == 0 && cursorVertical == 0) {
                cursorCol = 4;
            } else {
                cursorCol += 5;
            }
        } else if (key == getKeyCode(Canvas.UP) || key == Canvas.KEY_NUM2) {
            if (cursorRow == 0 && cursorVertical != 0) {
                cursorRow = 5;
            } else {
                cursorRow += 6;
            }
        } else if (key == getKeyCode(Canvas.RIGHT) || key == Canvas.KEY_NUM6) {
            cursorCol++;
        } else if (key == getKeyCode(Canvas.DOWN) || key == Canvas.KEY_NUM8) {
            cursorRow++;
        }
        cursorCol %= 6;
        cursorRow %= 7;
        if (cursorVertical == 0 && cursorCol == 5) {
            cursorCol = 0;
        }
        if (cursorVertical == 1 && cursorRow == 6) {
            cursorRow = 0;
        }
    }

    /**
     * Only remembers the command bound to the soft key; nothing is added to the screen.
     */
    public final void addCommand(Command command) {
        currentCommand = command;
    }

    private final void markMatches() {
        state = 2;
        for (int x = 3; x < 9; x++) {
            for (int y = 3; y < 10; y++) {
                int ball = board[x][y] & 0x3f;
                if (ball != 0) {
                    /** Look for a horizontal line starting at (x; y) */
                    int i = 0;
                    while (ball == (board[x + i][y] & 0x3f)) {
                        i++;
                    }
                    if (i >= 3) {
                        /** Mark the whole run as matched */
                        for (int j = 0; ball == (board[x + j][y] & 0x3f); j++) {
                            board[x + j][y] |= 0x40;
                        }
                    }
                    /** Look for a vertical line starting at (x; y) */
                    int j = 0;
                    while (ball == (board[x][y + j] & 0x3f)) {
                        j++;
                    }
                    if (j >= 3) {
                        /** Mark the whole run as matched */
                        for (int k = 0; ball == (board[x][y + k] & 0x3f); k++) {
                            board[x][y + k] |= 0x40;
                        }
                    }
                }
            }
        }
        for (int x = 3; x < 9; x++) {
            for (int y = 3; y < 10; y++) {
                if ((board[x][y] & 0x40) != 0) {
                    board[x][y] = 8;
                }
            }
        }
    }

    public GameCanvas() {
        random = new Random();
        state = 7;
        buffer = Image.createImage(120, 160);
        bufferGraphics = buffer.getGraphics();
    }

    public final void keyPressed(int key) {
        boolean redraw = false;

        if (key == -7) {
            key = -21;
        }

        if (screen == 0) {
            if (key == -21 && helpStage == 0) {
                FB.app.commandAction(FB.pauseCmd, this);
                return;
            }
            if ((key == -21 || key == Canvas.KEY_NUM5) && helpStage == 1) {
                helpStage = 2;
                repaint(); 
                return;
            }
            if ((key == -21 || key == Canvas.KEY_NUM5) && helpStage == 2) {
                helpStage = 0;
                addCommand(FB.pauseCmd);
                repaint(); 
                return;
            }
            if ((key == -21 || key == Canvas.KEY_NUM5) && helpStage == 3) {
                FB.app.commandAction(FB.scoreCmd, this);
                return;
            }
        } else if (key == -21) {
            FB.app.commandAction(currentCommand, this);
            return;
        }

        boolean upKey = key == getKeyCode(Canvas.UP) || key == Canvas.KEY_NUM2;
        boolean downKey = key == getKeyCode(Canvas.DOWN) || key == Canvas.KEY_NUM8;

        switch (screen) {
            case 0:
                handleGameKey(key);
                redraw = true;
                break;
            
            case 4:
                redraw = helpDialog.scroll(upKey, downKey);
                break;
            
            case 3:
                redraw = creditsDialog.scroll(upKey, downKey);
                break;
            
            case 2:
                redraw = aboutDialog.scroll(upKey, downKey);
                break;
            
            case 5:
                redraw = highScoresDialog.scroll(upKey, downKey);
                break;
            
            case 1:
                if (key == Canvas.KEY_NUM2 || key == getKeyCode(Canvas.UP)) {
                    menuIndex += 6 - 1;
                    menuIndex %= 6;
                    repaint(); 
                    return;
                }
                if (key == Canvas.KEY_NUM8 || key == getKeyCode(Canvas.DOWN)) {
                    menuIndex++;
                    menuIndex %= 6;
                    repaint(); 
                    return;
                }
                break;

            default:
                break;
        }
        if (redraw) {
            repaint(); 
        }
    }

    public final void paint(Graphics g) {
        switch (screen) {
            case 0:
                drawBoard();
                g.setClip(0, 0, 120, 160);
                g.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
                drawOverlay(g);
                if (helpStage == 0 && state == 0 && swapping == 0 && !animating) {
                    /** Draw cursor */
                    int x = 3 + 19 * cursorCol;
                    int y = 5 + 19 * cursorRow;
                    int width = 19;
                    int height = 19;
                    if (cursorVertical != 0) {
                        height += 19;
                    } else {
                        width += 19;
                    }
                    g.setGrayScale(255);
                    g.drawRect(x, y, width - 1, height - 1);
                    g.drawRect(x - 1, y - 1, width + 1, height + 1);
                }
                if (currentCommand == FB.pauseCmd) {
                    drawFooterHidden(g);
                } else {
                    drawFooterLeft(g);
                }
                break;

            case 4:
                helpDialog.paint(g);
                break;
            
            case 3:
                creditsDialog.paint(g);
                break;
            
            case 2:
                aboutDialog.paint(g);
                break;
            
            case 5:
                highScoresDialog.paint(g);
                break;
            
            case 1:
                g.setClip(0, 0, 120, 160);
                drawBackground(g);
                drawMenu(g);
                drawFooter(g);
                break;
            
            default:
                break;
        }
    }

    private final synchronized void drawBoard() {
        Graphics g = bufferGraphics;
        drawBackground(g);
        int ball;
        for (int col = 0; col < 6; col++) {
            for (int row = 0; row < 7; row++) {
                int x = 3 + 19 * col + 1;
                int y = 5 + 19 * row + 1;
                ball = board[col + 3][row + 3];
                if (ball <= 7) {
                    int ofsX = offsetX[col + 3][row + 3];
                    int ofsY = offsetY[col + 3][row + 3];
                    g.setClip(x + ofsX, y + ofsY, 17, 17);
                    g.drawImage(ImageCache.getImage(0), x - (ball - 1) * 17 + ofsX, y + ofsY, Graphics.LEFT | Graphics.TOP);
                } else {
                    /** Burst animation frames */
                    x -= 2;
                    y -= 2;
                    g.setClip(x, y, 28, 28);
                    g.drawImage(ImageCache.getImage(1), x - (ball - 1 - 7) * 28, y, Graphics.LEFT | Graphics.TOP);
                }
            }
        }
    }

    private final void refillBoard() {
        for (int x = 3; x < 9; x++) {
            for (int y = 9; y >= 3; y--) {
                if (board[x][y] == 0) {
                    score += 5;
                    board[x][y] = 1 + nextRandom(7);
                }
            }
        }
        score -= 10;
        if (hasMatch()) {
            refresh();
            state = 4;
        } else if (hasMatchAvailable()) {
            state = 0;
            refresh();
        } else {
            state = 7;
            helpStage = 3;
            addCommand(FB.okCmd);
            refresh();
        }
    }

    private final void dropBalls() {
        state = 8;
        for (int x = 3; x < 9; x++) {
            for (int s = 9; s > 3; s--) {
                for (int y = s - 1; board[x][s] == 0 && y >= 0; y--) {
                    if (board[x][y] != 0) {
                        board[x][s] = board[x][y];
                        board[x][y] = 0;
                    }
                }
            }
        }
        refresh();
        state = hasMatch() ? 4 : 6;
    }

    /**
     * Returns true if a single swap can still produce a line of three.
     */
    private final boolean hasMatchAvailable() {
        for (int x = 3; x < 9; x++) {
            for (int y = 3; y < 10; y++) {
                int ball = board[x][y];
                if (ball == board[x + 1][y]) {
                    if (ball == board[x - 2][y]
                        || ball == board[x - 1][y - 1]
                        || ball == board[x - 1][y + 1]
                        || ball == board[x + 3][y]
                        || ball == board[x + 2][y - 1]
                        || ball == board[x + 2][y + 1]) {
                        return true;
                    }
                }
                if (ball == board[x + 2][y]) {
                    if (ball == board[x + 1][y - 1]
                        || ball == board[x + 1][y + 1]) {
                        return true;
                    }
                }
                if (ball == board[x][y + 1]) {
                    if (ball == board[x][y - 2]
                        || ball == board[x - 1][y - 1]
                        || ball == board[x + 1][y - 1]
                        || ball == board[x][y + 3]
                        || ball == board[x - 1][y + 2]
                        || ball == board[x + 1][y + 2]) {
                        return true;
                    }
                }
                if (ball == board[x][y + 2]) {
                    if (ball == board[x - 1][y + 1]
                        || ball == board[x + 1][y + 1]) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static void drawFooterLeft(Graphics g) {
        g.setClip(67, 148, 52, 11);
        g.drawImage(ImageCache.getImage(3), 15, 148, Graphics.LEFT | Graphics.TOP);
    }

    public static void drawFooterHidden(Graphics g) {
        g.setClip(67, 148, 52, 11);
        g.drawImage(ImageCache.getImage(3), -37, 148, Graphics.LEFT | Graphics.TOP);
    }

    private final synchronized void drawOverlay(Graphics g) {
        if (helpStage != 0 && swapping == 0 && !animating) {
            switch (helpStage) {
                case 1:
                    drawMessage(g, "Get three balls\nin a row by\nswitching balls\nin the cursor.");
                    break;
                
                case 2:
                    drawMessage(g, "Press\n<1>,<3>,<7>,<9>\nto rotate.\nPress <5> to\nswitch balls.");
                    break;
                
                default:
                    drawMessage(g, "Game Over.\nThanks for\nplaying\nFunny Balls(TM)\nby\nExample Games.");
                    break;
            }
        }
        if (helpStage == 0) {
            g.setColor(0xffff00);
            Font font = FB.font;
            g.setFont(font);
            g.setClip(0, 0, 120, 160);
            int lineHeight = font.getHeight() + 1; 
            String s = "Score: " + score;
            g.drawString(s, 4 + 1, 160 - lineHeight + 1, Graphics.LEFT | Graphics.TOP);
        }
    }

    private final boolean hasMatch() {
        for (int x = 3; x < 9; x++) {
            for (int y = 3; y < 10; y++) {
                int ball = board[x][y];
                if (ball != 0) {
                    /** Look for a vertical line starting at (x; y) */
                    if (ball == board[x][y + 1] && ball == board[x][y + 2]) {
                        return true;
                    }
                    /** Look for a horizontal line starting at (x; y) */
                    if (ball == board[x + 1][y] && ball == board[x + 2][y]) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private final void animateBurst() {
        boolean keepAnimating = true;
        do {
            for (int x = 3; x < 9; x++) {
                for (int y = 3; y < 10; y++) {
                    if (board[x][y] >= 8) {
                        board[x][y]++;
                    }
                    if (board[x][y] == 11) {
                        board[x][y] = 0;
                        state = 3;
                        keepAnimating = false;
                    }
                }
            }
            animating = true;
            refresh();
        } while (keepAnimating);
        animating = false;
    }

    public final void showNotify() {
        visible = true;
        swapping = 0;
        animating = false;
    }

    public final void drawMessage(Graphics g, String aText) {
        g.setClip(0, 0, 120, 160);
        Font font = FB.font;
        g.setFont(font);
        int h = g.getFont().getHeight();
        int width = 0;
        int lines = 0;
        int posFrom = 0;
        int i;
        for (i = 0; i < aText.length(); i++) {
            if (aText.charAt(i) == '\n' || i == aText.length() - 1) {
                String line;
                if (aText.charAt(i) == '\n') {
                    line = aText.substring(posFrom, i);
                } else {
                    line = aText.substring(posFrom, i + 1);
                }
                int w = g.getFont().stringWidth(line);
                if (width < w) {
                    width = w;
                }
                posFrom = i + 1;
                lines++;
            }
        }
        width += 20;
        int height = h * lines + 20, x, y;
        g.setColor(0x1e1e1e);
        x = (120 - width) / 2;
        y = (160 - height) / 2;
        g.fillRect(x, y, width, height);
        g.setColor(0x505050);
        int shadowDepth = 6;
        g.fillRect(x + width, y + shadowDepth, shadowDepth, height);
        g.fillRect(x + shadowDepth, y + height, width, shadowDepth);
        /* Rectangle Around */
        x += 2;
        y += 2;
        g.setColor(0xffff00);
        g.drawRect(x, y, width - (shadowDepth - 1), height - (shadowDepth - 1));
        int tX = 120 / 2;
        int tY = 160 / 2 - lines * h / 2;
        posFrom = 0;
        for (i = 0; i < aText.length(); i++) {
            if (aText.charAt(i) == '\n' || i == aText.length() - 1) {
                String line;
                if (aText.charAt(i) == '\n') {
                    line = aText.substring(posFrom, i);
                } else {
                    line = aText.substring(posFrom, i + 1);
                }
                g.drawString(line, tX, tY, Graphics.HCENTER | Graphics.TOP);
                tY += h;
                if (i == 0) {
                    tY += 10;
                }
                posFrom = i + 1;
            }
        }
    }

    private final void drawMenu(Graphics g) {
        int y = 10;
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        g.drawImage(ImageCache.getImage(4), 120 / 2, y + menuIndex * (font.getHeight() + 4) - 2, Graphics.HCENTER | Graphics.TOP);
        for (int i = 0; i < 6; i++) {
            int menuTextIndex = i;
            if (state != 7 && i == 0) {
                menuTextIndex = 6;
            }
            g.setColor(i == menuIndex ? 0xfefefe : 0xffff00);
            g.drawString(MenuItems.labels[menuTextIndex], 120 / 2, y, Graphics.HCENTER | Graphics.TOP);
            y += font.getHeight() + 4;
        }
    }

    public static void drawBackground(Graphics g) {
        g.setClip(0, 0, 120, 160);
        g.drawImage(ImageCache.getImage(2), 0, 0, Graphics.LEFT | Graphics.TOP);
    }

    private final void startNewGame() {
        state = 8;
        helpStage = 1;
        addCommand(FB.okCmd);
        for (int x = 0; x < 12; x++) {
            for (int y = 0; y < 13; y++) {
                board[x][y] = 0;
                offsetX[x][y] = 0;
                offsetY[x][y] = 0;
            }
        }
        do {
            for (int y = 9; y >= 3; y--) {
                for (int x = 3; x < 9; x++) {
                    int ball = 1 + nextRandom(7);
                    while (ball == board[x - 1][y] && ball == board[x - 2][y]
                           || ball == board[x][y + 1] && ball == board[x][y + 2]) {
                        ball = 1 + nextRandom(7);
                    }
                    board[x][y] = ball;
                }
            }
        } while (!hasMatchAvailable());
        score = 0;
        cursorCol = 3;
        cursorRow = 3;
        cursorVertical = 0;
        helpStage = 1;
        state = 0;
        refresh();
    }

    private final void swapBalls() {
        state = 9;
        int destCol = cursorCol + 3 + 1 - cursorVertical;
        int destRow = cursorRow + 3 + cursorVertical;
        swapping = cursorCol + 1;
        for (int i = 0; i < 4; i++) {
            if (cursorVertical != 0) {
                offsetY[destCol][destRow] = -(i + 1) * 4;
                offsetY[cursorCol + 3][cursorRow + 3] = (i + 1) * 4;
            } else {
                offsetX[destCol][destRow] = -(i + 1) * 4;
                offsetX[cursorCol + 3][cursorRow + 3] = (i + 1) * 4;
            }
            refresh();
        }
        offsetY[destCol][destRow] = 0;
        offsetY[cursorCol + 3][cursorRow + 3] = 0;
        offsetX[destCol][destRow] = 0;
        offsetX[cursorCol + 3][cursorRow + 3] = 0;
        int temp = board[cursorCol + 3][cursorRow + 3];
        board[cursorCol + 3][cursorRow + 3] = board[destCol][destRow];
        board[destCol][destRow] = temp;
        swapping = 0;
        refresh();
        state = hasMatch() ? 4 : 0;
    }

    public final void run() {
        while (!finished) {
            if (visible) {
                if (screen == 0) {
                    System.gc();
                    if (visible && returnToMenu) {
                        returnToMenu = false;
                        FB.app.commandAction(FB.pauseCmd, this);
                        continue;
                    } else {
                        switch (state) {
                            case 1:
                                startNewGame();
                                break;

                            case 2:
                                animateBurst();
                                break;
                            
                            case 3:
                                dropBalls();
                                break;
                                
                            case 4:
                                markMatches();
                                break;
                                
                            case 6:
                                refillBoard();
                                break;
                                
                            default:
                                break;
                        }
                        if (state != 0 && state != 7) {
                            if (helpStage != 0) {
                                refresh();
                            }
                        } else {
                            try {
                                Thread.sleep(50L);
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            } else {
                try {
                    Thread.sleep(1000L);
                } catch (Exception e) {
                }
            }
            Thread.yield();
        }
    }

    private final int nextRandom(final int range) {
        int result = random.nextInt();
        return result < 0 ? (-result) % range : result % range;
    }

    public final void hideNotify() {
        visible = false;
        swapping = 0;
        animating = false;
        if (screen == 0 && helpStage == 0) {
            returnToMenu = true;
        }

    }

    public final void startGame(final int newState) {
        screen = 0;
        returnToMenu = false;
        helpStage = 0;
        if (newState != 0) {
            state = newState;
        } else {
            addCommand(FB.pauseCmd);
        }
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
        if (FB.display.getCurrent() != this) {
            FB.display.setCurrent(this);
        } else {
            repaint(); 
        }
    }

    public static void drawFooter(Graphics g) {
        g.setClip(67, 148, 52, 11);
        g.drawImage(ImageCache.getImage(3), 67, 148, Graphics.LEFT | Graphics.TOP);
    }
}
