// Stand-in for the beldavex.rescreen UI framework (outside code): the screen manager and its window, over java.awt.
package beldavex.rescreen.ui.core;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import beldavex.rescreen.platform.AwtDrawContext;

public class ScreenManager {
    /** Each screen pixel is drawn as SCALE x SCALE window pixels. */
    private static final int SCALE = 2;
    private static ScreenManager instance;
    public static Screen currentScreen;

    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    /** Null until a ScreenManager is created. */
    public static ScreenManager getInstance() {
        return instance;
    }

    public ScreenManager(Screen screen) {
        currentScreen = screen;
        instance = this;
    }

    /** Queues the task for the UI thread, which runs it at the start of the next frame. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the queued tasks: the first step of each frame. */
    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    /**
     * Opens the window: each frame, on the AWT event thread, runs the queued tasks, ticks and
     * renders the screen. Mouse, wheel, key and typed-character events go to the screen.
     */
    public void open(String title, int width, int height) {
        SwingUtilities.invokeLater(() -> {
            int[] mouse = new int[2];
            JPanel panel = new JPanel() {
                @Override
                protected void paintComponent(Graphics g) {
                    BufferedImage image = new BufferedImage(Math.max(1, getWidth() / SCALE), Math.max(1, getHeight() / SCALE), BufferedImage.TYPE_INT_RGB);
                    Graphics2D g2 = image.createGraphics();
                    currentScreen.render(new AwtDrawContext(g2), mouse[0], mouse[1]);
                    g2.dispose();
                    g.drawImage(image, 0, 0, image.getWidth() * SCALE, image.getHeight() * SCALE, null);
                }
            };
            MouseAdapter mouseAdapter = new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    panel.requestFocusInWindow();
                    currentScreen.mousePressed(e.getX() / SCALE, e.getY() / SCALE, e.getButton() - 1);
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    currentScreen.mouseReleased(e.getX() / SCALE, e.getY() / SCALE, e.getButton() - 1);
                }

                @Override
                public void mouseDragged(MouseEvent e) {
                    int x = e.getX() / SCALE;
                    int y = e.getY() / SCALE;
                    int button = SwingUtilities.isLeftMouseButton(e) ? 0 : 1;
                    currentScreen.mouseDragged(x, y, button, x - mouse[0], y - mouse[1]);
                    mouseMoved(e);
                }

                @Override
                public void mouseMoved(MouseEvent e) {
                    mouse[0] = e.getX() / SCALE;
                    mouse[1] = e.getY() / SCALE;
                }

                @Override
                public void mouseWheelMoved(MouseWheelEvent e) {
                    currentScreen.mouseScrolled(e.getX() / SCALE, e.getY() / SCALE, -e.getPreciseWheelRotation(), e.isShiftDown());
                }
            };
            panel.addMouseListener(mouseAdapter);
            panel.addMouseMotionListener(mouseAdapter);
            panel.addMouseWheelListener(mouseAdapter);
            panel.addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) {
                    currentScreen.keyPressed(keyCode(e.getKeyCode()), modifiers(e));
                }

                @Override
                public void keyTyped(KeyEvent e) {
                    if (e.getKeyChar() != KeyEvent.CHAR_UNDEFINED) currentScreen.charTyped(e.getKeyChar(), modifiers(e));
                }
            });
            panel.setFocusTraversalKeysEnabled(false);
            panel.setPreferredSize(new Dimension(width * SCALE, height * SCALE));
            JFrame frame = new JFrame(title);
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.add(panel);
            frame.pack();
            frame.setVisible(true);
            panel.requestFocusInWindow();
            new Timer(16, e -> {
                runTasks();
                currentScreen.tick();
                panel.repaint();
            }).start();
        });
    }

    private static int modifiers(KeyEvent e) {
        return (e.isShiftDown() ? 1 : 0) | (e.isControlDown() ? 2 : 0);
    }

    /** Letters and digits keep their codes; the editing and navigation keys are renumbered. */
    private static int keyCode(int awtKeyCode) {
        return switch (awtKeyCode) {
            case KeyEvent.VK_ENTER -> 257;
            case KeyEvent.VK_TAB -> 258;
            case KeyEvent.VK_BACK_SPACE -> 259;
            case KeyEvent.VK_DELETE -> 261;
            case KeyEvent.VK_RIGHT -> 262;
            case KeyEvent.VK_LEFT -> 263;
            case KeyEvent.VK_DOWN -> 264;
            case KeyEvent.VK_UP -> 265;
            case KeyEvent.VK_PAGE_UP -> 266;
            case KeyEvent.VK_PAGE_DOWN -> 267;
            case KeyEvent.VK_HOME -> 268;
            case KeyEvent.VK_END -> 269;
            default -> awtKeyCode;
        };
    }
}
