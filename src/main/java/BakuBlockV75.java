/*
 * Runs a block-breaking game applet in which the blocks are cut from a clothing image laid over a
 * background picture, so clearing blocks reveals the picture underneath. init reads applet
 * parameters and starts loading images, and start launches run on a thread. run waits for the
 * images, turns the clothing image into block maps, builds the off-screen page and then drives the
 * ball at a fixed delay. The mouse handlers move the game between title, start, play, miss,
 * game-over and win states through mainFlag. Every drawing step works from the shared back buffer
 * backimg1, whose right half holds the uncovered picture.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class BakuBlockV75 extends Applet implements Runnable {
	final static int WIDTH = 480, HEIGHT = 560;
	/**
	 * Live block map indexed [column][row] over 16-pixel cells; only columns 0 to 29 and rows 0 to
	 * 34 are ever set, which covers the 480 by 560 area.
	 */
	boolean blockField[][];
	int nowBlockCount;
	/**
	 * Stage maps built once from the clothing images; each reset copies one of them into
	 * blockField, so the blocks come back after a game over.
	 */
	boolean blockFieldBase1[][];
	boolean blockFieldBase2[][];
	/**
	 * Block totals counted while the stage maps are built; a reset copies one into nowBlockCount,
	 * which each hit lowers.
	 */
	int allBlockCount1, allBlockCount2;
	boolean isInit;
	int lifeCount, lifeCountBase;
	boolean isBeem;
	boolean isBeemUse1, isBeemUse2;
	/**
	 * Number of BollPaint frames left for the second bar image after a bounce; set to 7 on each
	 * bar hit.
	 */
	int barBangCount;
	int okBlockCount1, okBlockCount2;
	String nextURL;
	boolean isExtMode = false;
	boolean isDebug = false;
	/**
	 * Ball centre in pixels and its per-frame step; BollMove may flip or change the step before
	 * run adds it.
	 */
	int boll_x, boll_y;
	int boll_vx, boll_vy;
	int bar_x;
	int mouse_x;
	/**
	 * Positions drawn last frame, used by BollPaint to repaint those areas from backimg1 before
	 * drawing the new ones.
	 */
	int boll_x_old, boll_y_old;
	int bar_x_old;
	/**
	 * Milliseconds slept per frame; set from WAIT1 or WAIT2 when a stage starts and lowered by the
	 * minus key.
	 */
	int WAIT = 20, WAIT1, WAIT2;

	Graphics bg1;
	/**
	 * backimg1 is twice WIDTH wide: the left half is the page shown on screen and the right half
	 * holds the picture without the clothing, copied left over a cell when its block goes.
	 */
	Image backimg1, bollCG1, bollCG2, barCG1, barCG2, titleCG, haikeiCG,
			haikeiCG2, bonusCG, fukuCG1, fukuCG2;
	boolean isSound;
	String ErrorMes;
	/**
	 * MediaTracker IDs group the loads: 0 backgrounds, 1 bar, ball and title, 2 bonus, 3 clothing;
	 * paint reports a load error for each ID.
	 */
	MediaTracker mt;
	AudioClip sound1, sound2, sound3;
	String loading1 = "", loading2 = "", loading3 = "", copyright = "";
	int xx, yy;
	Thread thread;

	// ゲームフラグ
	final static int LOADING = 0;
	final static int TITLE = 1;
	final static int START1 = 2;
	final static int GAME1 = 3;
	final static int MISS1 = 4;
	final static int START2 = 5;
	final static int GAME2 = 6;
	final static int MISS2 = 7;
	final static int GAMEWIN = 8;
	final static int GAMEOVER = 9;
	/**
	 * Current screen state; mouseDown, run and BollMove move it between the constants above.
	 */
	int mainFlag = LOADING;

	public void init() {
		System.out.println
		(" ------------------------------------------ ");
		System.out.println
		("   ExampleSoft Block Applet V7.7F2          ");
		System.out.println
		("                   (c) ExampleSoft 1999-2002");
		System.out.println
		(" ------------------------------------------ ");
		mt = new MediaTracker(this);
		// One spare column and two spare rows beyond the 30 by 35 grid; the reset loops copy up to
		// row index 36.
		blockField = new boolean[31][37];
		blockFieldBase1 = new boolean[31][37];
		blockFieldBase2 = new boolean[31][37];
		ErrorMes = null;
		isBeem = false;
		barBangCount = 0;
		// Double-width back buffer, which explains the copyArea offsets of -WIDTH used elsewhere.
		backimg1 = createImage(WIDTH * 2, HEIGHT);
		bg1 = backimg1.getGraphics();
		// それぞれの初期化
		// ボール速度
		String param = getParameter("wait");
		if (param != null) {
			// A value that is not a number makes parseInt throw here.
			WAIT1 = Integer.parseInt(param);
		} else {
			WAIT1 = 23;
		}
		// (ボール速度２)
		param = getParameter("wait2");
		if (param != null) {
			WAIT2 = Integer.parseInt(param);
		} else {
			// The second stage runs at the first stage's speed unless wait2 is given.
			WAIT2 = WAIT1;
		}
		// (ローディング画面で使う文字列）
		param = getParameter("copyright");
		if (param != null) {
			copyright = param;
		}
		// (#99バーとボールを使用するか）
		param = getParameter("title_is_k99");
		// In this mode images are decoded in memory by getBakuretuImage and never added to the
		// MediaTracker, so run does not wait on them.
		if (param != null && param.equals("on")) {
			// (#99画像）
			barCG1 = getBakuretuImage("bar1.k99");
			barCG2 = getBakuretuImage("bar2.k99");
			bollCG1 = getBakuretuImage("boll1.k99");
			bollCG2 = getBakuretuImage("boll2.k99");
			titleCG = getBakuretuImage("title.k99");
		} else {
			// (GIF画像モード）
			barCG1 = getImage(getCodeBase(), "bar1.gif");
			mt.addImage(barCG1, 1);
			barCG2 = getImage(getCodeBase(), "bar2.gif");
			mt.addImage(barCG2, 1);
			bollCG1 = getImage(getCodeBase(), "boll1.gif");
			mt.addImage(bollCG1, 1);
			bollCG2 = getImage(getCodeBase(), "boll2.gif");
			mt.addImage(bollCG2, 1);
			titleCG = getImage(getCodeBase(), "title.gif");
			mt.addImage(titleCG, 1);
		}
		param = getParameter("cg");
		// If the name has no dot, indexOf gives -1 and ext becomes the whole name, so the image is
		// treated as a normal file.
		String ext = param.substring(param.indexOf('.') + 1);
		if (ext.equals("k99") || ext.equals("K99")) {
			// (#99対応画像）
			haikeiCG = getBakuretuImage(param);
		} else {
			haikeiCG = getImage(getCodeBase(), param);
			mt.addImage(haikeiCG, 0);
		}
		// (２枚目CG）
		param = getParameter("cg2");
		if (param != null) {
			ext = param.substring(param.indexOf('.') + 1);
			if (ext.equals("k99") || ext.equals("K99")) {
				// (#99対応画像）
				haikeiCG2 = getBakuretuImage(param);
			} else {
				// (標準画像）
				haikeiCG2 = getImage(getCodeBase(), param);
				mt.addImage(haikeiCG2, 0);
			}
		} else {
			// (ナシの場合はnull）
			haikeiCG2 = null;
		}
		// (ボーナスCG）
		param = getParameter("bonus");
		if (param != null) {
			ext = param.substring(param.indexOf('.') + 1);
			if (ext.equals("k99") || ext.equals("K99")) {
				// (#99対応画像）
				bonusCG = getBakuretuImage(param);
			} else {
				//（標準画像）
				bonusCG = getImage(getCodeBase(), param);
				mt.addImage(bonusCG, 2);
			}
		} else {
			//（ナシの場合はnull）
			bonusCG = null;
		}
		// (服CG1）
		param = getParameter("fuku1");
		ext = param.substring(param.indexOf('.') + 1);
		if (ext.equals("k99") || ext.equals("K99")) {
			fukuCG1 = getBakuretuImage(param);
		} else {
			fukuCG1 = getImage(getCodeBase(), param);
			mt.addImage(fukuCG1, 3);
		}
		// (1面の終了ブロック数）
		param = getParameter("ok1");
		if (param != null) {
			// The stage is cleared once nowBlockCount falls to this value or below; the default 0
			// means every block must be hit.
			okBlockCount1 = Integer.parseInt(param);
		} else {
			okBlockCount1 = 0;
		}
		// (1面で貫通弾を使うか）
		param = getParameter("kantuu1");
		// The piercing ball stays enabled unless this is exactly "off".
		if (param != null && param.equals("off")) {
			isBeemUse1 = false;
		} else {
			isBeemUse1 = true;
		}
		// (残機）
		param = getParameter("life");
		if (param != null) {
			lifeCount = Integer.parseInt(param);
		} else {
			lifeCount = 8;
		}
		// Lives are capped at 20; for example life=30 gives 20, and lifeCountBase keeps that value
		// for restarts.
		if (lifeCount > 20) {
			lifeCount = 20;
		}
		lifeCountBase = lifeCount;
		// (クリア時のジャンプ先）
		param = getParameter("next");
		if (param != null) {
			// （次のページ）
			nextURL = param;
		} else {
			nextURL = null;
		}
		// (サウンドモード）
		param = getParameter("sound");
		if (param != null && param.equals("on")) {
			isSound = true;
		} else {
			isSound = false;
		}
		if (isSound) {
			sound1 = getAudioClip(getCodeBase(), "sound1.au");
			sound2 = getAudioClip(getCodeBase(), "sound2.au");
			sound3 = getAudioClip(getCodeBase(), "sound3.au");
			System.out.println("-SoundMode-");
		}
		// (デバッグモード）
		isDebug = false;
		param = getParameter("debug_mode");
		if (param != null && param.equals("on")) {
			isDebug = true;
		}
		// （拡張モード＝服CGが２種類になる）
		param = getParameter("ext_mode");
		if (param != null && param.equals("on")) {
			isExtMode = true;
		} else {
			isExtMode = false;
		}
		// (拡張モードがONの場合）
		if (isExtMode) {
			// (服CG2の読み込み）
			param = getParameter("fuku2");
			ext = param.substring(param.indexOf('.') + 1);
			if (ext.equals("k99") || ext.equals("K99")) {
				fukuCG2 = getBakuretuImage(param);
			} else {
				fukuCG2 = getImage(getCodeBase(), param);
				mt.addImage(fukuCG2, 3);
			}
			// (服CG2終了ブロック数の読み込み）
			param = getParameter("ok2");
			if (param != null) {
				okBlockCount2 = Integer.parseInt(param);
			} else {
				okBlockCount2 = 0;
			}
			// (２面で貫通弾を使うか）
			param = getParameter("kantuu2");
			if (param != null && param.equals("off")) {
				isBeemUse2 = false;
			} else {
				isBeemUse2 = true;
			}
		}
	}

	// 画面をクリック時
	public boolean mouseDown(Event e, int x, int y) {
		// Each branch returns at once, so a click moves the state forward by only one step.
		if (mainFlag == TITLE) {
			// （タイトル画面）
			mainFlag = START1;
			repaint();
			return true;
		}
		if (mainFlag == START1) {
			// （モード１スタート画面）
			mainFlag = GAME1;
			// Speed is set here instead of at reset, so a restart after a miss uses the current
			// stage's value again.
			WAIT = WAIT1;
			repaint();
			return true;
		}
		if (mainFlag == START2) {
			// (モード２スタート画面）
			WAIT = WAIT2;
			mainFlag = GAME2;
			repaint();
			return true;
		}
		if (mainFlag == MISS1) {
			// （モード１ミス画面）
			mainFlag = START1;
			// After a miss the ball, bar and speed are reset but blockField and nowBlockCount
			// stay, so the stage goes on with the blocks that remain.
			boll_x = 100;
			boll_y = 535;
			boll_x_old = 100;
			boll_y_old = 535;
			boll_vx = 7;
			boll_vy = -7;
			bar_x = 100;
			bar_x_old = 100;
			repaint();
			return true;
		}
		if (mainFlag == MISS2) {
			// (モード２ミス画面）
			mainFlag = START2;
			boll_x = 100;
			boll_y = 535;
			boll_x_old = 100;
			boll_y_old = 535;
			boll_vx = 7;
			boll_vy = -7;
			bar_x = 100;
			bar_x_old = 100;
			repaint();
			return true;
		}
		if (mainFlag == GAMEOVER) {
			// (ゲームオーバー画面）
			mainFlag = TITLE;
			// Starts over from the stage-1 map with full lives; ResetBlockField1 also redraws the
			// back buffer.
			ResetBlockField1();
			return true;
		}
		if (mainFlag == GAMEWIN) {
			// (終了画面）
			if (nextURL != null) {
				jumpHTML(nextURL);
			}
			return true;
		}
		return true;
	}

	// マウスが動いたとき
	public boolean mouseMove(Event e, int x, int y) {
		// The bar follows the mouse only on start and play screens; BollPaint copies mouse_x into
		// bar_x.
		if (mainFlag == START1 || mainFlag == START2 || mainFlag == GAME1
				|| mainFlag == GAME2) {
			mouse_x = x;
		}
		return true;
	}

	private void initBlockField() {
		nowBlockCount = 0;
		allBlockCount1 = 0;
		allBlockCount2 = 0;
		// Clears only the 30 by 35 grid and the counts, then LoadFukuBlock fills the stage maps; a
		// failure there shows an error message instead of the game.
		for (int i = 0; i < 30; i++) {
			for (int j = 0; j < 35; j++) {
				blockField[i][j] = false;
			}
		}
		try {
			LoadFukuBlock();
		} catch (Exception e) {
			ErrorMes = "ブロックデータ読み込みエラー";
			repaint();
		}
	}

	// 最初の画面をリセットする
	private void ResetBlockField1() {
		boll_x = 100;
		boll_y = 535;
		boll_x_old = 100;
		boll_y_old = 535;
		boll_vx = 7;
		boll_vy = -7;
		bar_x = 100;
		bar_x_old = 100;
		isBeem = false;
		WAIT = WAIT1;
		lifeCount = lifeCountBase;
		nowBlockCount = allBlockCount1;
		for (int i = 0; i < 30; i++) {
			for (int j = 0; j < 37; j++) {
				blockField[i][j] = blockFieldBase1[i][j];
			}
		}
		// リセット開始
		bg1.setColor(Color.gray);
		bg1.fillRect(0, 0, WIDTH * 2, HEIGHT);
		// Left half: background with both clothing layers on top; right half: background with only
		// fukuCG2, which a stage-1 hole shows.
		bg1.drawImage(haikeiCG, 0, 0, this);
		if (isExtMode) {
			bg1.drawImage(fukuCG2, 0, 0, this);
		}
		bg1.drawImage(fukuCG1, 0, 0, this);
		bg1.drawImage(haikeiCG, WIDTH, 0, this);
		if (isExtMode) {
			bg1.drawImage(fukuCG2, WIDTH, 0, this);
		}
		// Each empty cell gets the right half copied over it, so clothing stays visible only where
		// a block exists.
		for (int i = 0; i < 30; i++) {
			for (int j = 0; j < 35; j++) {
				if (!blockField[i][j]) {
					bg1.copyArea(i * 16 + WIDTH, j * 16, 16, 16, -WIDTH, 0);
				}
			}
		}
		repaint();
	}

	// 第二の画面をリセット
	private void ResetBlockField2() {
		boll_x = 100;
		boll_y = 535;
		boll_x_old = 100;
		boll_y_old = 535;
		boll_vx = 7;
		boll_vy = -7;
		bar_x = 100;
		bar_x_old = 100;
		isBeem = false;
		WAIT = WAIT2;
		nowBlockCount = allBlockCount2;
		for (int i = 0; i < 30; i++) {
			for (int j = 0; j < 37; j++) {
				blockField[i][j] = blockFieldBase2[i][j];
			}
		}
		// リセット開始
		bg1.setColor(Color.gray);
		bg1.fillRect(0, 0, WIDTH * 2, HEIGHT);
		bg1.drawImage(haikeiCG, 0, 0, this);
		if (haikeiCG2 != null) {
			bg1.drawImage(haikeiCG2, 0, 0, this);
		}
		bg1.drawImage(fukuCG2, 0, 0, this);
		bg1.drawImage(haikeiCG, WIDTH, 0, this);
		if (haikeiCG2 != null) {
			bg1.drawImage(haikeiCG2, WIDTH, 0, this);
		}
		for (int i = 0; i < 30; i++) {
			for (int j = 0; j < 35; j++) {
				if (!blockField[i][j]) {
					bg1.copyArea(i * 16 + WIDTH, j * 16, 16, 16, -WIDTH, 0);
				}
			}
		}
		repaint();
	}

	// 再描画処理
	public void paint(Graphics g) {
		// Load errors are checked before anything else; clearing thread makes the loop in run end
		// on its next check.
		if (mt.isErrorID(0)) {
			g.setColor(Color.red);
			g.fillRect(0, 0, WIDTH, HEIGHT);
			g.setFont(new Font("Dialog", Font.ITALIC, 16));
			g.setColor(Color.yellow);
			g.drawString("背景CG読み込みエラー", 100, 60);
			thread = null;
			return;
		}
		if (mt.isErrorID(1)) {
			g.setColor(Color.red);
			g.fillRect(0, 0, WIDTH, HEIGHT);
			g.setFont(new Font("Dialog", Font.ITALIC, 16));
			g.setColor(Color.yellow);
			g.drawString("ボール・タイトルCG読み込みエラー", 100, 60);
			thread = null;
			return;
		}
		if (mt.isErrorID(2)) {
			g.setColor(Color.red);
			g.fillRect(0, 0, WIDTH, HEIGHT);
			g.setFont(new Font("Dialog", Font.ITALIC, 16));
			g.setColor(Color.yellow);
			g.drawString("ボーナスCG読み込みエラー", 100, 60);
			thread = null;
			return;
		}
		if (mt.isErrorID(3)) {
			g.setColor(Color.red);
			g.fillRect(0, 0, WIDTH, HEIGHT);
			g.setFont(new Font("Dialog", Font.ITALIC, 16));
			g.setColor(Color.yellow);
			g.drawString("ブロック(服)CG読み込みエラー", 100, 60);
			thread = null;
			return;
		}
		// ErrorMes set by any step stops the game the same way, and bg1 is disposed.
		if (ErrorMes != null) {
			g.setColor(Color.red);
			g.fillRect(0, 0, WIDTH, HEIGHT);
			g.setColor(Color.yellow);
			g.drawString(ErrorMes, 100, 60);
			bg1.dispose();
			thread = null;
			return;
		}
		if (mainFlag == LOADING) {
			g.setColor(Color.black);
			g.fillRect(0, 0, WIDTH, HEIGHT);
			g.setColor(Color.red);
			g.setFont(new Font("Dialog", Font.ITALIC, 16));
			g.drawString("Now Loading ...", 190, 250);
			g.setColor(Color.cyan);
			g.setFont(new Font("Dialog", Font.ITALIC, 14));
			g.drawString(
					" ExampleSoft Block Extension Applet V7.7F (c)ExampleSoft 2002 (FreeSoft)",
					2, 20);
			g.setColor(Color.white);
			g.setFont(new Font("Dialog", Font.BOLD, 18));
			// (画面上部のコピーライト文字列）
			g.drawString(copyright, 10, 50);
			g.setColor(Color.lightGray);
			g.setFont(new Font("Dialog", Font.ITALIC, 14));
			g.drawString(loading1, 170, 270);
			g.drawString(loading2, 170, 290);
			g.drawString(loading3, 170, 310);
			return;
		}
		// Only the left half of backimg1 is copied to the screen; the state overlays are drawn on
		// top of it.
		g.drawImage(backimg1, 0, 0, WIDTH, HEIGHT, 0, 0, WIDTH, HEIGHT, this);
		if (mainFlag == TITLE) {
			g.drawImage(titleCG, 0, 0, WIDTH, HEIGHT, 0, 0, WIDTH, HEIGHT, this);
		}
		if (mainFlag == MISS1 || mainFlag == MISS2) {
			g.setFont(new Font("Dialog", Font.BOLD, 25));
			g.setColor(Color.black);
			g.drawString("MISS!", 216, 231);
			g.setColor(Color.red);
			g.drawString("MISS!", 215, 230);
		}
		if (mainFlag == GAMEOVER) {
			g.setFont(new Font("Dialog", Font.BOLD, 30));
			g.setColor(Color.black);
			g.drawString("- GAME OVER -", 142, 231);
			g.setColor(Color.red);
			g.drawString("- GAME OVER -", 140, 230);
		}
		// With no bonus image the win screen shows the plain background.
		if (mainFlag == GAMEWIN) // 勝利画面
		{
			if (bonusCG != null) {
				g.drawImage(bonusCG, 0, 0, this);
			} else {
				g.drawImage(haikeiCG, 0, 0, this);
			}
			g.setFont(new Font("Dialog", Font.BOLD, 30));
			if (nextURL != null) {
				g.setColor(Color.black);
				g.drawString("- Go Next Page ! -", 132, 511);
				g.setColor(Color.yellow);
				g.drawString("- Go Next Page ! -", 130, 511);
			} else {
				g.setColor(Color.black);
				g.drawString("- YOU WIN -", 162, 511);
				g.setColor(Color.yellow);
				g.drawString("- YOU WIN -", 160, 511);
			}
		}
	}

	/**
	 * Calls paint without clearing first, since paint covers the whole area itself.
	 */
	public void update(Graphics g) {
		paint(g);
	}

	// 開始
	public void start() {
		// stop() disposed the back-page graphics, so the restarted loop needs a new one.
		bg1 = backimg1.getGraphics();
		if (thread == null) {
			thread = new Thread(this);
		}
		// thread.start() runs on the existing thread object if it is not null.
		thread.start();
	}

	public void stop() {
		// Clearing thread is what ends the run loop, which exits once it finds a different current
		// thread.
		bg1.dispose();
		thread = null;
	}

	public void run() {
		loading1 = "Image Loading...";
		repaint();
		try {
			// Waits for the four MediaTracker groups in order before any block map is built.
			for (int i = 0; i < 4; i++) {
				mt.waitForID(i);
			}
			repaint();
		} catch (InterruptedException e) {
			ErrorMes = "Image Wait Error!";
			repaint();
			System.out.println("Image Wait Error!");
			return;
		}
		loading1 = "Image Loading...Done";

		// Block maps must exist before ResetBlockField1 copies them into the live field.
		initBlockField();
		ResetBlockField1();
		mainFlag = TITLE;

		repaint();
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		// The loop runs until stop, a win or jumpHTML clears or replaces thread; title, miss and
		// game-over frames only sleep.
		while (Thread.currentThread() == thread) {
			try {
				// ボール速度の調節
				Thread.sleep(WAIT);
			} catch (InterruptedException e) {
				ErrorMes = "タイマーエラー";
				repaint();
			}
			if (mainFlag == TITLE) // タイトル画面
			{
				continue;
			}
			if (mainFlag == START1 || mainFlag == START2) // スタート画面
			{
				// On a start screen the ball rides on the bar so it leaves from the bar's position
				// on the click.
				boll_x = bar_x;
				BollPaint();
			} else if (mainFlag == GAME1 || mainFlag == GAME2) // ゲーム中
			{
				// The position moves only when BollMove allows the step; on a bounce this frame
				// only changes direction.
				if (BollMove()) {
					boll_x += boll_vx;
					boll_y += boll_vy;
					// For example, with ok1=10 the stage ends on the hit that leaves 10 blocks.
					if (mainFlag == GAME1 && nowBlockCount <= okBlockCount1) {
						// 第一ミッション終了
						if (isExtMode) {
							mainFlag = START2;
							ResetBlockField2();
						} else {
							mainFlag = GAMEWIN;
							// Clearing thread makes BollMove and BollPaint return early and ends
							// the loop.
							thread = null;
						}
						repaint();
					} else if (mainFlag == GAME2
							&& nowBlockCount <= okBlockCount2) {
						// 勝利！
						mainFlag = GAMEWIN;
						thread = null;
						repaint();
						break;
					} else {
						BollPaint();
					}
				}
			} else if (mainFlag == MISS1 || mainFlag == MISS2) // ミス！画面
			{
				continue;
			}
		}

		System.out.println("- Thread STOP -\n");
	}

	// ボールの移動処理
	protected boolean BollMove() {
		// Returning true with no thread lets run finish its frame without drawing.
		if (thread == null) {
			return true;
		}
		Graphics g = getGraphics();
		try {
		// 横軸位置
		xx = (boll_x + boll_vx) / 16;
		// 縦軸位置
		yy = boll_y / 16;
		// Side walls are checked before blocks, so the column index is not used when it is outside
		// the screen.
		if (boll_x + boll_vx > WIDTH || boll_x + boll_vx < 0) {
			// 横画面に当たった場合
			boll_vx = -boll_vx;
			if (boll_x > WIDTH) {
				boll_x = WIDTH;
			}
			if (boll_x < 0) {
				boll_x = 0;
			}
			if (isSound) {
				sound2.play();
			}
			return false;
		}
		if (blockField[xx][yy]) {
			//左右（横）移動のブロック接触の場合
			bg1.copyArea(xx * 16 + WIDTH, yy * 16, 16, 16, -WIDTH, 0);
			g.drawImage(backimg1, xx * 16, yy * 16, xx * 16 + 16, yy * 16 + 16,
					xx * 16, yy * 16, xx * 16 + 16, yy * 16 + 16, this);
			blockField[xx][yy] = false;
			--nowBlockCount;
			if (isSound) {
				sound1.stop();
				sound1.play();
			}
			// A piercing ball keeps its course through blocks and removes each one it enters.
			if (isBeem) {
				return true;
			}
			boll_vx = -boll_vx;
			return false;
		}
		// 上下（縦）位置判定
		xx = (boll_x + boll_vx) / 16;
		// The vertical check uses both next coordinates, so diagonal corner hits are caught here.
		yy = (boll_y + boll_vy) / 16;
		if (boll_y + boll_vy < 0) {
			// 天井の場合
			boll_vy = -boll_vy;
			if (boll_y < 0) {
				boll_y = 0;
			}
			if (isSound) {
				sound2.play();
			}
			return false;
		}
		if (blockField[xx][yy]) {
			// 上下動でのブロック接触の場合
			bg1.copyArea(xx * 16 + WIDTH, yy * 16, 16, 16, -WIDTH, 0);
			g.drawImage(backimg1, xx * 16, yy * 16, xx * 16 + 16, yy * 16 + 16,
					xx * 16, yy * 16, xx * 16 + 16, yy * 16 + 16, this);
			blockField[xx][yy] = false;
			--nowBlockCount;
			if (isSound) {
				sound1.stop();
				sound1.play();
			}
			if (isBeem) {
				return true;
			}
			boll_vy = -boll_vy;
			return false;
		}
		// 下
		if (boll_y + boll_vy > 550) {
			isBeem = false;
			if (boll_x > bar_x - 37 && boll_x < bar_x + 37) {
				// はねかえり処理
				// 左側の場合
				if (boll_x > bar_x - 37 && boll_x < bar_x - 20) {
					if (boll_vx > 0) {
						if (boll_vx > 1) {
							--boll_vx;
							++boll_vy;
						}
					} else if (boll_vx > -9) {
						--boll_vx;
						--boll_vy;
					}
				}
				// 右側の場合
				if (boll_x > bar_x + 20 && boll_x < bar_x + 37) {
					if (boll_vx > 0) {
						if (boll_vx < 9) {
							++boll_vx;
							--boll_vy;
						}
					} else if (boll_vx < -1) {
						++boll_vx;
						++boll_vy;
					}
				}
				// Hitting within 2 pixels of the centre gives the piercing ball, unless the
				// current stage turned it off below.
				if (boll_x > bar_x - 3 && boll_x < bar_x + 3) {
					// 中心の場合は貫通弾
					isBeem = true;
				}
				if (mainFlag == GAME1 && !isBeemUse1) {
					isBeem = false;
				}
				if (mainFlag == GAME2 && !isBeemUse2) {
					isBeem = false;
				}
				boll_vy = -boll_vy;
				if (isSound) {
					sound2.play();
				}
				// バー反発カウンタ
				barBangCount = 7;
				return false;
			}
			// バーにぶつからなかった場合はホールイン
			if (isDebug) {
				// デバッグモード（落ちない）
				boll_vy = -boll_vy;
				return false;
			}
			// ミス!
			if (mainFlag == GAME1) {
				mainFlag = MISS1;
			} else {
				mainFlag = MISS2;
			}
			isBeem = false;
			--lifeCount;
			// Losing the last life goes to game over instead of the miss screen.
			if (lifeCount <= 0) {
				// GAME OVER
				mainFlag = GAMEOVER;
			}
			repaint();
			if (isSound) {
				sound3.play();
			}
			return false;
		}
		return true;
		} finally { g.dispose(); }
	}

	// ボール描画処理
	private void BollPaint() {
		if (thread == null) {
			return;
		}
		Graphics g = getGraphics();
		if (mainFlag == START1 || mainFlag == START2) {
			// ライフ＝文字表示
			g.setFont(new Font("Dialog", Font.BOLD, 25));
			g.setColor(Color.black);
			g.drawString("LIFE " + lifeCount, 216, 231);
			g.setColor(Color.cyan);
			g.drawString("LIFE " + lifeCount, 215, 230);
		}

		// ボール■消し処理
		if (boll_x_old < 5) {
			boll_x_old = 5;
		}
		if (boll_y_old < 5) {
			boll_y_old = 5;
		}
		if (boll_x_old - 5 < 0) {
			boll_x_old = 5;
		}
		if (boll_y_old - 5 < 0) {
			boll_y_old = 5;
		}
		g.drawImage(backimg1, boll_x_old - 5, boll_y_old - 5, boll_x_old + 6,
				boll_y_old + 6, boll_x_old - 5, boll_y_old - 5,
				boll_x_old + 6, boll_y_old + 6, this);
		// バー■消し処理
		if (bar_x_old - 30 < 0) {
			bar_x_old = 30;
		}
		// Erases a 61-pixel-wide strip from the bar top at y 550 to below the applet.
		g.drawImage(backimg1, bar_x_old - 30, 550, bar_x_old + 31, 550 + 81,
				bar_x_old - 30, 550, bar_x_old + 31, 550 + 81, this);
		// ボール描く
		if (isBeem) {
			g.drawImage(bollCG2, boll_x - 5, boll_y - 5, this);
		} else {
			g.drawImage(bollCG1, boll_x - 5, boll_y - 5, this);
		}
		// bar_x takes mouse_x only here, so BollMove checks bar hits against the position drawn
		// last frame.
		bar_x_old = bar_x;
		bar_x = mouse_x;
		if (barBangCount == 0) {
			g.drawImage(barCG1, bar_x - 30, 550, this);
		} else {
			g.drawImage(barCG2, bar_x - 30, 550, this);
		}
		if (barBangCount != 0) {
			--barBangCount;
		}

		boll_x_old = boll_x;
		boll_y_old = boll_y;
		g.dispose();
	}

	// 服の読み込み処理
	protected void LoadFukuBlock() {
		// precise_block=on turns a cell into a block if it has any opaque pixel, instead of
		// needing more than four.
		boolean isPrecise = false;
		String param = getParameter("precise_block");
		if (param != null && param.equals("on")) {
			isPrecise = true;
		} else {
			isPrecise = false;
		}
		// Stage 1 always uses fukuCG1; fukuCG2 is turned into the stage-2 map only in ext mode.
		CreateImage(fukuCG1, true, isPrecise);
		if (isExtMode) {
			CreateImage(fukuCG2, false, isPrecise);
		}
		return;
	}

	//（k99ファイル画像で使う！）
	private Image getBakuretuImage(String fname) {
		try {
			InputStream in;
			try {
				// まずローカルで読み込むテスト
				in = this.getClass().getResourceAsStream(fname);
			} catch (Exception ee) {
				// ダメなら相対URL
				in = (new URL(getCodeBase(), fname)).openStream();
			}
			if (in == null) {
				// 次のテスト
				in = (new URL(getCodeBase(), fname)).openStream();
			}
			try (DataInputStream dis = new DataInputStream(in)) {
			String ControlCode = dis.readUTF();
			// The stream must start with this exact UTF header string; any other file is rejected.
			if (!ControlCode.equals("BakuretuKen99")) {
				ErrorMes = fname + " BakuretuKen99ファイルではありません";
				System.out.println("Header Error !!!\n");
				repaint();
				return null;
			}
			// 読み飛ばす項目（記号）
			dis.readUTF();
			int Palt_size = dis.readInt();
			// 読み飛ばす項目（GIFアニメ・透過色）
			dis.readBoolean();
			dis.readInt();
			int palet[] = new int[Palt_size];
			for (int i = 0; i < Palt_size; i++) {
				palet[i] = dis.readInt();
			}
			int width = dis.readInt();
			int height = dis.readInt();
			int Ichiran_Size = dis.readInt();
			int map[] = new int[width * height];
			// readByte()+128 turns a signed byte into an index 0 to 255; the first one sets pixel
			// 0 directly.
			int buff_n = dis.readByte() + 128;
			map[0] = palet[buff_n];
			int i = 1;
			int n;
			// Ichiran_Size counts the encoded bytes; a run uses two bytes, which is why p moves
			// one extra step.
			for (int p = 1; p < Ichiran_Size; p++) {
				n = dis.readByte() + 128;
				// 繰り返しデータ
				if (n == 0) {
					int rep_size = dis.readByte() + 128;
					for (int m1 = i; m1 < i + rep_size; m1++) {
						map[m1] = palet[buff_n];
					}
					i += rep_size;
					p++;
				} else {
					// Other values are added to the previous index modulo 256; for example 250
					// plus 10 gives 4.
					n = n + buff_n;
					if (n > 255) {
						n = n - 256;
					}
					map[i] = palet[n];
					buff_n = n;
					i++;
				}
			}
			return createImage(new MemoryImageSource(width, height, map, 0, width));
			}
		} catch (Exception e) {
			ErrorMes = fname + ":BakuretuKen99画像の読みこみに失敗";
		}
		repaint();
		return null;
	}

	// ページジャンプ処理
	private boolean jumpHTML(String turl) {
		bg1.dispose();
		thread = null;
		if (turl == null) {
			ErrorMes = "移動先URLの指定がありません";
			repaint();
			return false;
		}
		try {
			getAppletContext().showDocument(new URL(getDocumentBase(), turl), "_self");
			return true;
		} catch (IOException e) {
			ErrorMes = "URLへの移動に失敗しました";
			repaint();
		}
		return false;
	}

	// ブロックの画像認識処理
	private void CreateImage(Image fukuCG, boolean isFirstSet, boolean isPrecise) {
		// Grabs the top-left WIDTH x HEIGHT of the clothing image; isFirstSet picks which stage's
		// map and count are filled.
		int pix[] = new int[WIDTH * HEIGHT];
		PixelGrabber pg = new PixelGrabber(fukuCG, 0, 0, WIDTH, HEIGHT, pix, 0,
				WIDTH);
		try {
			pg.grabPixels();
		} catch (InterruptedException e) {
			System.err.println("interrupted waiting for pixels!");
			System.exit(0);
		}
		// Each 16-pixel cell is tested on the grabbed pixels; for example column 2, row 3 checks
		// the square starting at x 32, y 48.
		if (isFirstSet) {
			for (int i = 0; i < 30; i++) {
				for (int j = 0; j < 35; j++) {
					boolean hasPixel = isPrecise ? haveColorGen(pix, i * 16, j * 16) : haveColor(pix, i * 16, j * 16);
					blockFieldBase1[i][j] = hasPixel;
					if (hasPixel) {
						++allBlockCount1;
					}
				}
				// Progress text for the loading screen, updated once per column.
				loading2 = "Block1 Making ..." + (i + 1) + "/30";
				repaint();
			}
			// A clothing image with no opaque cell gives no blocks and is reported as an error.
			if (allBlockCount1 < 1) {
				ErrorMes = "画像のブロック化に失敗しました";
				repaint();
			}
		} else {
			for (int i = 0; i < 30; i++) {
				for (int j = 0; j < 35; j++) {
					boolean hasPixel = isPrecise ? haveColorGen(pix, i * 16, j * 16) : haveColor(pix, i * 16, j * 16);
					blockFieldBase2[i][j] = hasPixel;
					if (hasPixel) {
						++allBlockCount2;
					}
				}
				loading3 = "Block2 Making ..." + (i + 1) + "/30";
				repaint();
			}
			if (allBlockCount2 < 1) {
				ErrorMes = "画像のブロック化に失敗しました";
				repaint();
			}
		}
		System.gc();
		return;
	}


	/**
	 * Counts pixels whose ARGB value is negative, meaning alpha of 128 or more, in a 16 by 16
	 * cell; more than four such pixels, so at least 5 of 256, makes a block.
	 */
	private boolean haveColor(int pix[], int x, int y) {
		int count = 0;
		int m = y * WIDTH + x;
		for (int l = 0; l < 16; l++) {
			for (int j = 0; j < 16; j++) {
				if (pix[m + j * WIDTH + l] < 0) {
					++count;
				}
			}
		}
		if (count > 4) {
			return true;
		}
		return false;
	}

	/**
	 * Same cell scan as haveColor, but returns on the first such pixel, so edges with a few opaque
	 * pixels also become blocks.
	 */
	private boolean haveColorGen(int pix[], int x, int y) {
		int count = 0;
		int m = y * WIDTH + x;
		for (int l = 0; l < 16; l++) {
			for (int j = 0; j < 16; j++) {
				if (pix[m + j * WIDTH + l] < 0) {
					return true;
				}
			}
		}
		return false;
	}


	public boolean keyDown(Event e, int key) {
		// （-）ウェイト減少
		if (key == 45) {
			if (WAIT < 8)
			{
				return true;
			}
			--WAIT;
			System.out.println("-  DOWN WAIT - WAIT=" + WAIT);
		}
		return true;
	}
}
