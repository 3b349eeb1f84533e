/*
 * Runs a paddle-and-ball block game as an applet. init reads applet parameters and queues the
 * images, then run waits for them, turns each block image into a 30 by 35 grid of 16-pixel cells,
 * and loops every WAIT milliseconds moving and drawing the ball. The int mainFlag drives
 * everything: mouseDown moves it between the title, start, play, miss, win and game-over states,
 * the loop acts on it, and paint draws the matching screen. A 960-pixel back image keeps the
 * visible field on its left half and a block-free background on its right half, so a cleared block
 * is erased by copying its cell leftward. With ext_mode on, clearing field 1 leads into a second
 * field built from a second image.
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

/**
 * Paddle Block Game Applet
 *
 *  CG Data Format is .gif or .k99
 *  Sound Data Format is .au
 *
 *  Page Size     480 * 560
 *  Block Size    16 * 16
 *  Use Block     30 * 35
 */
public class BakuBlockV77 extends Applet implements Runnable{
	/**
	 * The play area of 480 by 560 is exactly 30 by 35 blocks of 16 pixels; CreateImage and every
	 * cell loop rely on this.
	 */
	static final int WIDTH = 480;
	static final int HEIGHT = 560;

	// *** Block Field **** [31][37] ***
	boolean[][] blockField , blockFieldBase1 , blockFieldBase2;
	int nowBlockCount, allBlockCount1, allBlockCount2;	// 現在表示中、表示可能ブロック数・登録ブロック数, P1,P2用
	boolean isInit;
	int lifeCount, lifeCountBase;
	boolean isBeem, isBeemUse1, isBeemUse2;				// パワーアップ中(可能)
	/**
	 * Frames left to show barCG2 instead of barCG1; set to 7 on each paddle hit and counted down
	 * once per BollPaint.
	 */
	int barBangCount;
	/**
	 * A field is won when the remaining block count drops to this value or lower; e.g. 500 blocks
	 * with ok1=20 needs 480 hits. The default of 0 means every block.
	 */
	int okBlockCount1, okBlockCount2;
	String nextURL;
	boolean isExtMode = false, isDebug = false;
	/**
	 * Ball centre in pixels and its per-tick velocity; paddle edge hits keep vx within 1..9 or
	 * -9..-1.
	 */
	int boll_x, boll_y, boll_vx, boll_vy;
	/**
	 * bar_x is the paddle centre, copied from mouse_x only inside BollPaint, so the paddle follows
	 * the mouse one tick behind; the _old values mark what BollPaint erases next.
	 */
	int bar_x, mouse_x, boll_x_old, boll_y_old;
	int bar_x_old;
	int WAIT=20, WAIT1, WAIT2;	// Thread Time Out [ ms ]
	/**
	 * Graphics of backimg1; stop and jumpHTML dispose it and start recreates it.
	 */
	Graphics bg1;
	Image backimg1;
	Image bollCG1, bollCG2, barCG1, barCG2, titleCG;
	Image haikeiCG, haikeiCG2, bonusCG, fukuCG1, fukuCG2;

	boolean isSound;
	String ErrorMes;
	/**
	 * Tracker IDs group images so paint can say which kind failed: 0 backgrounds, 1 ball, paddle
	 * and title, 2 bonus, 3 block images.
	 */
	MediaTracker mt;
	AudioClip sound1, sound2, sound3;
	String loading1="", loading2="", loading3="";
	String copyright="";

	// ** ボール位置のブロック座標 **
	int xx, yy;

	public void init() {
		System.out.println(" ------------------------------------------ ");
		System.out.println("   Hoshizora Block Applet V7.7F2            ");
		System.out.println("                   (c) Hoshizora 1999-2002  ");
		System.out.println(" ------------------------------------------ ");	
		mt = new MediaTracker(this);
		
		// CreateImage never sets the extra column and rows, so they stay false; BollMove can then
		// index column 30 when x+vx is exactly 480 without finding a block.
		blockField = new boolean [30+1][35+2];	
		blockFieldBase1 = new boolean [30+1][35+2];
		blockFieldBase2 = new boolean [30+1][35+2];

		ErrorMes = null;
		isBeem = false;
		barBangCount = 0;

		// * 左半分が表示用、右半分がブロックを消すための背景 ***
		backimg1 = createImage(960, HEIGHT);
		bg1 = backimg1.getGraphics();

		// wait sets the field-1 tick in ms (default 23), and wait2 sets field 2's tick, defaulting
		// to wait. A non-numeric value throws NumberFormatException out of init.
		String tmp = getParameter("wait");
		if (tmp != null) WAIT1 = Integer.parseInt(tmp);
		else WAIT1 = 23;
		tmp = getParameter("wait2");
		if (tmp != null) WAIT2 = Integer.parseInt(tmp);
		else WAIT2 = WAIT1;

		tmp = getParameter("copyright");
		if (tmp != null) copyright = tmp;

		//タイトルCGをBKのものにするかどうか
		tmp = getParameter("title_is_k99");
		// .k99 assets are decoded in memory by getBakuretuImage, so they are not added to the
		// MediaTracker; GIFs go under ID 1.
		if (tmp != null && tmp.equals("on")) {
			barCG1 = getBakuretuImage("bar1.k99");
			barCG2 = getBakuretuImage("bar2.k99");
			bollCG1 = getBakuretuImage("boll1.k99");
			bollCG2 = getBakuretuImage("boll2.k99");
			titleCG = getBakuretuImage("title.k99");		
		}else{
			barCG1 = getImage(getCodeBase(), "bar1.gif"); mt.addImage(barCG1,1);
			barCG2 = getImage(getCodeBase(), "bar2.gif");  mt.addImage(barCG2,1);
			bollCG1 = getImage(getCodeBase(),"boll1.gif"); mt.addImage(bollCG1,1);
			bollCG2 = getImage(getCodeBase(),"boll2.gif"); mt.addImage(bollCG2,1);
			titleCG = getImage(getCodeBase(), "title.gif"); mt.addImage(titleCG,1);
		}

		// 背景CGのフォーマット判定
		String cgname = getParameter("cg");
		// The extension is everything after the first dot, so back.k99 selects the decoder and
		// back.gif the normal loader; the cg parameter must be given.
		String ext = cgname.substring( cgname.indexOf('.')+1 ) ;
		if( ext.equals("k99") || ext.equals("K99") ){
			haikeiCG = getBakuretuImage(cgname);
		}else{
			haikeiCG = getImage(getCodeBase(), cgname);
			mt.addImage(haikeiCG,0);
		}

		// 背景色CG２をBKのものにするかどうか
		tmp = getParameter("cg2");
		if (tmp != null) {
			ext = tmp.substring( tmp.indexOf('.')+1 ) ;
			if( ext.equals("k99") || ext.equals("K99") ){
				haikeiCG2 = getBakuretuImage(tmp);
		}else{
				haikeiCG2 = getImage(getCodeBase(), tmp); mt.addImage(haikeiCG2,0);
			}
		}else{ haikeiCG2=null; }

		//ボーナスCGをBKのものにするかどうか
		tmp = getParameter("bonus");
		if (tmp != null) {
			ext = tmp.substring( tmp.indexOf('.')+1 ) ;
		if( ext.equals("k99") || ext.equals("K99") ){
			bonusCG = getBakuretuImage(tmp);
		}else{
			bonusCG = getImage(getCodeBase(), tmp); mt.addImage(bonusCG,2);
		}
	}else{ bonusCG = null; }

	// **Field 1  CG Setup** reg
	String fukuname = getParameter("fuku1");
		ext = fukuname.substring( fukuname.indexOf('.')+1 ) ;
	if( ext.equals("k99") || ext.equals("K99") ){
			fukuCG1 = getBakuretuImage(fukuname);
		}else{
			fukuCG1 = getImage(getCodeBase(), fukuname);
			mt.addImage(fukuCG1,3);
		}

		// **Field 1  Setup**
		tmp = getParameter("ok1");
		if (tmp != null) okBlockCount1 = Integer.parseInt(tmp);
		else okBlockCount1=0;
	tmp = getParameter("kantuu1");
	isBeemUse1 = true;
	if (tmp != null && tmp.equals("off")) isBeemUse1 = false;

		tmp = getParameter("life");
		if (tmp != null) lifeCount = Integer.parseInt(tmp);
		else lifeCount = 8;
	// Lives above 20 are cut to 20; lifeCountBase keeps the value restored for each new game.
	if(lifeCount > 20)lifeCount = 20;
	lifeCountBase = lifeCount;

	tmp = getParameter("next");
	if (tmp != null) nextURL = tmp;
		else nextURL = null;
		tmp = getParameter("sound");
	isSound = false;
		// Clips are fetched only when sound is on, and every play call is guarded by isSound.
		if (tmp != null && tmp.equals("on")) {
		isSound = true;
			sound1 = getAudioClip(getCodeBase(),"sound1.au");
		sound2 = getAudioClip(getCodeBase(),"sound2.au");
			sound3 = getAudioClip(getCodeBase(),"sound3.au");
		System.out.println("-SoundMode-");
	}

		// * テストモード・フラグ *
	isDebug = false; // ← フラグ定義
	tmp = getParameter("debug_mode");
	if (tmp != null && tmp.equals("on")) isDebug = true;

	tmp = getParameter("ext_mode");	// Extend
	if (tmp != null && tmp.equals("on")){
		isExtMode = true;
		}else{
		isExtMode = false;
		}

	//Field2環境を収集
	if(isExtMode){

		// **Field 2  CG Setup** ext
		fukuname = getParameter("fuku2");
			// fuku2 must be present in extended mode and is handled the same way as fuku1.
			ext = fukuname.substring( fukuname.indexOf('.')+1 ) ;
		if( ext.equals("k99") || ext.equals("K99") ){
				fukuCG2 = getBakuretuImage(fukuname);
			}else{
				fukuCG2 = getImage(getCodeBase(), fukuname);
				mt.addImage(fukuCG2,3);
			}

		// **Field 2  Setup** ext
		tmp = getParameter("ok2");
		if (tmp != null) okBlockCount2 = Integer.parseInt(tmp);
		else okBlockCount2=0;

		tmp = getParameter("kantuu2");
		isBeemUse2 = true;
		if (tmp != null && tmp.equals("off")) isBeemUse2 = false;
		}	
	}	// End, System Init

	/**
	 * Each click advances mainFlag one step: TITLE to START1, START1 to GAME1 with WAIT1, START2
	 * to GAME2 with WAIT2, a miss back to its start state, GAMEOVER to TITLE with field 1 and
	 * lives restored, and GAMEWIN to the next page. Each branch returns, so one click makes one
	 * step.
	 */
	public boolean mouseDown(Event evt, int x, int y) {
		if (mainFlag == TITLE) {
			mainFlag = START1;
			repaint();
			return true;
		}
		if (mainFlag == START1) {
			mainFlag = GAME1;
			WAIT = WAIT1;
			repaint();
			return true;
		}
		if (mainFlag == START2) {
			WAIT = WAIT2;
			mainFlag = GAME2;
			repaint();
			return true;
		}
		// Unlike ResetBlockField1, a miss keeps the cleared blocks and remaining lives; only the
		// ball and paddle return to x=100, moving up and right.
		if (mainFlag == MISS1) {
			mainFlag = START1;
			boll_x = 100; boll_y = HEIGHT-25;
			boll_x_old =100; boll_y_old = HEIGHT-25;
			boll_vx = 7; boll_vy = -7;
			bar_x = 100; bar_x_old = 100;
			repaint();
			return true;
		}
		if (mainFlag == MISS2) {
			mainFlag = START2;
			boll_x = 100; boll_y = HEIGHT-25;
			boll_x_old =100; boll_y_old = HEIGHT-25;
			boll_vx = 7; boll_vy = -7;
			bar_x = 100; bar_x_old = 100;
			repaint();
			return true;
		}
		if (mainFlag == GAMEOVER) {
			mainFlag = TITLE;
			ResetBlockField1();
			return true;
		}
		if (mainFlag == GAMEWIN) {
			if (nextURL != null) jumpHTML(nextURL);
			return true;
		}	
		return true;
	}

	/**
	 * Mouse x is recorded only while a field is starting or in play; BollPaint then copies it into
	 * bar_x.
	 */
	public boolean mouseMove(Event evt, int x, int y) {
		if (mainFlag == START1
			|| mainFlag == START2
			|| mainFlag == GAME1
			|| mainFlag == GAME2) {
			mouse_x = x;
		}
		return true;
	}
	
	/**
	 * Clears the live grid and both block totals, then rebuilds the base grids from the block
	 * images. Any exception becomes ErrorMes, which makes paint show the error and stop the loop.
	 */
	private void initBlockField() {
		nowBlockCount = 0;
		allBlockCount1 = allBlockCount2 = 0;
		for (int x = 0; x < 30; x++){
			for (int y = 0; y <35; y++) {
				blockField[x][y] = false;
			}
		}
		try {
			LoadFukuBlock();
		}catch (Exception e){
			ErrorMes = "ブロックデータ読み込みエラー";
			repaint();
		}
	}

	/**
	 * Starts field 1 afresh: it restores ball, paddle, speed and lives, copies blockFieldBase1
	 * into the live grid, then rebuilds the back image.
	 */
	private void ResetBlockField1() {
		boll_x = 100; boll_y = HEIGHT-25;
		boll_x_old =100; boll_y_old = HEIGHT -25;
		boll_vx = 7; boll_vy = -7;
		bar_x = 100; bar_x_old = 100;
		isBeem = false;
		WAIT = WAIT1;
		lifeCount = lifeCountBase;
		nowBlockCount = allBlockCount1;
		for (int x = 0; x < blockField.length-1; x++){
			for (int y = 0; y < blockField[0].length; y++) {
				blockField[x][y] = blockFieldBase1[x][y];
			}
		}

		// 消えたブロックの部分は右半分の背景で上書きする
		bg1.setColor(Color.gray);
		bg1.fillRect(0, 0, 960, HEIGHT);
		bg1.drawImage(haikeiCG, 0, 0, this);
		// In extended mode the field-2 image is painted beneath field 1 on both halves, so
		// clearing a field-1 block reveals field 2 rather than the plain background.
		if(isExtMode)bg1.drawImage(fukuCG2, 0, 0, this);	//Mode2
		bg1.drawImage(fukuCG1, 0, 0, this);
		bg1.drawImage(haikeiCG, WIDTH, 0, this);
		if(isExtMode)bg1.drawImage(fukuCG2, WIDTH, 0, this);	//Mode2
		// Cells that start without a block are overwritten from the right half at once, so faint
		// pixels in them are not shown as unhittable blocks.
		for (int x = 0; x < 30; x++){
			for (int y = 0; y < 35; y++) {
				if (blockField[x][y] == false){
					bg1.copyArea(x * 16 + WIDTH, y * 16, 16, 16, -WIDTH, 0);
				}
			}
		}
		repaint();
	}

	/**
	 * Works like ResetBlockField1 for field 2, but keeps lifeCount so lives carry over from field
	 * 1, and layers the optional haikeiCG2 over the background on both halves.
	 */
	private void ResetBlockField2() {
		boll_x = 100; boll_y = HEIGHT-25;
		boll_x_old =100; boll_y_old = HEIGHT -25;
		boll_vx = 7; boll_vy = -7;
		bar_x = 100; bar_x_old = 100;
		isBeem = false;
		WAIT = WAIT2;
		nowBlockCount = allBlockCount2;
		for (int x = 0; x <blockField.length-1; x++){
			for (int y = 0; y <blockField[0].length; y++) {
				blockField[x][y] = blockFieldBase2[x][y];
			}
		}
		bg1.setColor(Color.gray);
		bg1.fillRect(0, 0, 960, HEIGHT);
		bg1.drawImage(haikeiCG, 0, 0, this);
		if(haikeiCG2!=null) bg1.drawImage(haikeiCG2, 0, 0, this);
		bg1.drawImage(fukuCG2, 0, 0, this);	//Mode2
		bg1.drawImage(haikeiCG, WIDTH, 0, this);
		if(haikeiCG2!=null) bg1.drawImage(haikeiCG2, WIDTH, 0, this);
		for (int x = 0; x <30; x++){
			for (int y = 0; y < 35; y++) {
				if (blockField[x][y] == false)
					bg1.copyArea(x * 16 + WIDTH, y * 16, 16, 16, -WIDTH, 0);
			}
		}
		repaint();
	}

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
	 * Starts at LOADING so paint shows progress text until run has built the fields and sets
	 * TITLE.
	 */
	int mainFlag = LOADING;

	public void paint(Graphics g){
		// Any failed tracker group replaces the screen with an error and nulls thread, which ends
		// the run loop at its next check.
		if (mt.isErrorID(0 )){
			g.setColor(Color.red);
			g.fillRect(0, 0, WIDTH, HEIGHT);
			g.setFont(new Font("Dialog", Font.ITALIC, 16));
			g.setColor(Color.yellow); g.drawString("背景CG読み込みエラー", 100, 60);
			thread = null; return;
		}	//Error
		if (mt.isErrorID(1 )){
			g.setColor(Color.red);
			g.fillRect(0, 0, WIDTH, HEIGHT);
			g.setFont(new Font("Dialog", Font.ITALIC, 16)); g.setColor(Color.yellow);
			g.drawString("ボール・タイトルCG読み込みエラー", 100, 60);
			thread = null; return;
		}	//Error
		if (mt.isErrorID(2 )){
			g.setColor(Color.red); g.fillRect(0, 0, WIDTH, HEIGHT);
			g.setFont(new Font("Dialog", Font.ITALIC, 16)); g.setColor(Color.yellow);
			g.drawString("ボーナスCG読み込みエラー", 100, 60);
			thread = null; return;
		}	//Error
		if (mt.isErrorID(3 )){
			g.setColor(Color.red);
			g.fillRect(0, 0, WIDTH, HEIGHT);
			g.setFont(new Font("Dialog", Font.ITALIC, 16)); g.setColor(Color.yellow);
			g.drawString("ブロック(服)CG読み込みエラー", 100, 60);
			thread = null; return;
		}	//Error

		// ErrorMes, set by the loaders and handlers, stops the game in the same way and also
		// disposes bg1.
		if (ErrorMes != null) {
			g.setColor(Color.red); g.fillRect(0, 0, WIDTH, HEIGHT); g.setColor(Color.yellow);
			g.drawString(ErrorMes, 100, 60); bg1.dispose(); thread = null; return;
		}	//Error

		if (mainFlag == LOADING) {
			g.setColor(Color.black); g.fillRect(0, 0, WIDTH, HEIGHT);

			//読み込み中の表示
			g.setColor(Color.red);
			g.setFont(new Font("Dialog",Font.ITALIC, 16));
			g.drawString("Now Loading ...", 190, 250);

			g.setColor(Color.cyan);
			g.setFont(new Font("Dialog", Font.ITALIC, 14));
			g.drawString( " Hoshizora Block Extension Applet V7.7F"
							+" (c)Hoshizora 2002 (FreeSoft)", 2, 20);

			//著作権表示
			g.setColor(Color.white);
			g.setFont(new Font("Dialog", Font.BOLD , 18));
			g.drawString(copyright, 10, 50);

			g.setColor(Color.lightGray);
			g.setFont(new Font("Dialog", Font.ITALIC, 14));
			g.drawString(loading1, 170, 270);
			g.drawString(loading2, 170, 290);
			g.drawString(loading3, 170, 310);
			return;
		}

		// Only the left half of the back image is shown; the title, miss, game-over and win
		// screens are drawn over it.
		g.drawImage(backimg1,0,0,WIDTH,HEIGHT,0,0,WIDTH,HEIGHT,this);
		if (mainFlag == TITLE) {
			g.drawImage(titleCG,0,0,WIDTH,HEIGHT,0,0,WIDTH,HEIGHT,this);
		}
		if (mainFlag == MISS1
			|| mainFlag == MISS2) {
			// Each message is drawn twice, first in black one or two pixels offset and then in
			// colour, giving a drop shadow.
			g.setFont(new Font("Dialog", Font.BOLD, 25));
			g.setColor(Color.black); g.drawString("MISS!", WIDTH/2- 24, HEIGHT/2 -49);
			g.setColor(Color.red); g.drawString("MISS!", WIDTH/2- 25, HEIGHT/2 -50);
		}

		if (mainFlag == GAMEOVER) {
			g.setFont(new Font("Dialog", Font.BOLD, 30));
			g.setColor(Color.black);
			g.drawString("- GAME OVER -", WIDTH/2-100+2, HEIGHT/2 -49);
			g.setColor(Color.red);
			g.drawString("- GAME OVER -", WIDTH/2-100, HEIGHT/2 -50);
		}
		if (mainFlag == GAMEWIN) {
			//ボーナスを表示、 無ければ背景CGで
			if (bonusCG != null) { g.drawImage(bonusCG, 0, 0, this); }
			else { g.drawImage(haikeiCG, 0, 0, this); }

			g.setFont(new Font("Dialog", Font.BOLD, 30));
			if (nextURL != null) {
				g.setColor(Color.black);
				g.drawString("- Go Next Page ! -", WIDTH/2- 110+ 2, 511);
				g.setColor(Color.yellow);
				g.drawString("- Go Next Page ! -", WIDTH/2- 110, 511);
			}else {
				g.setColor(Color.black);
				g.drawString("- YOU WIN -", WIDTH/2- 80+ 2, 511);
				g.setColor(Color.yellow);
				g.drawString("- YOU WIN -", WIDTH/2- 80, 511);
			}
		}
	}

	//** スクリーンの再描画割り込み時 ***
	public void update(Graphics g) {
		// Overriding update skips the default clear to the background colour before each frame.
		paint(g);
	}
	
	/**
	 * The loop runs only while this field refers to the running thread; assigning null anywhere
	 * stops it after the current pass.
	 */
	Thread thread;

	public void start() {
		// stop() disposed the back-page graphics, so the restarted loop needs a new one.
		bg1 = backimg1.getGraphics();
		if (thread == null) thread = new Thread(this);
		thread.start();
	}

	public void stop() {
		bg1.dispose();
		thread = null;
	}

	/**
	 * Waits for the four tracker groups in ID order, builds the block grids, shows the title, then
	 * ticks every WAIT ms.
	 */
	public void run() {
		loading1 = "Image Loading...";
		repaint();
		try {
			for (int i=0;i<4;i++){
				mt.waitForID(i);
			}
			repaint();
		} catch (InterruptedException e) {
			ErrorMes = "Image Wait Error!";
			repaint();
			System.out.println("Image Wait Error!");  return;
		}

		loading1 = "Image Loading...Done";
		initBlockField();
		ResetBlockField1();

		mainFlag = TITLE;
		repaint();

		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		while (Thread.currentThread() == thread) {
			try {
				Thread.sleep(WAIT);
			} catch (InterruptedException e){
			ErrorMes = "タイマーエラー";
			repaint();
		}

			if (mainFlag == TITLE) {
				//Nothing
			} else if (mainFlag == START1
						|| mainFlag == START2) {
				// Before launch the ball rides on the paddle, taking its x each tick.
				boll_x = bar_x;
				BollPaint();
			} else if (mainFlag == GAME1
						|| mainFlag == GAME2) {
				// BollMove either reports a free move, applied here, or has already bounced or
				// scored, and then the ball stays put this tick.
				if (BollMove()) {
					boll_x = boll_x + boll_vx;
					boll_y = boll_y + boll_vy;

					//残りブロックが規定数以下なら
					if (mainFlag == GAME1
						&& nowBlockCount <= okBlockCount1) {

						// Field 1 is cleared: extended mode sets up field 2 and waits for a click
						// on START2; otherwise the win screen shows, and because thread is null
						// the while test fails when continue returns to it.
						if (isExtMode) {
							mainFlag = START2;
							ResetBlockField2();
						} else {
							mainFlag = GAMEWIN;
							thread = null;	//ゴール
						}
						repaint();
						continue;

					} else if (mainFlag == GAME2
						&& nowBlockCount <= okBlockCount2) {
						// The field-2 win leaves the loop directly with break.
						mainFlag = GAMEWIN;
						thread = null;
						repaint();
						break;
					}

					//動作ごとの描画
					BollPaint();
				}
			} else if (mainFlag == MISS1 ) {
			} else if (mainFlag == MISS2 ) {
			} else {
				// Nothing
			}

	}
		System.out.println("- Thread STOP -\n");
	}

	// 戻り値 true: そのまま移動, false: 跳ね返りなどで移動しない
	protected  boolean BollMove(){

	// Once the loop is stopping, a plain move is reported so no block, wall or miss is processed.
	if(thread == null) return true;

		Graphics g = this.getGraphics();
		try {
		// First probe: the cell at the next x but the current y, used for side walls and side hits
		// on blocks.
		xx = (boll_x + boll_vx) / 16;
		yy = boll_y / 16;
		if (boll_x + boll_vx > WIDTH || boll_x + boll_vx < 0) {
			boll_vx = -boll_vx;
			if(boll_x > WIDTH) boll_x = WIDTH;
			if(boll_x < 0) boll_x = 0;
			if(isSound) sound2.play();
			return false;
		}

		// A block hit erases the cell on the back image and on the screen directly, without
		// waiting for paint. In beam mode the ball keeps going through; otherwise vx flips.
		if (blockField[xx][yy]) {
			bg1.copyArea(xx * 16 + WIDTH, yy * 16, 16, 16, -WIDTH, 0);
			g.drawImage(backimg1, xx * 16, yy * 16, xx*16 +16, yy*16 +16,
						xx * 16,yy * 16,xx*16 +16,yy*16 +16,this);
			blockField[xx][yy] = false;
			nowBlockCount--;
			if(isSound) { sound1.stop(); sound1.play(); }
			if( isBeem ) return true;

			boll_vx = -boll_vx;
			return false;
		}

		// Second probe: the diagonal cell the ball is about to enter. The ceiling test comes
		// before its lookup, so a negative y never reaches the array.
		xx = (boll_x + boll_vx) / 16;
		yy = (boll_y + boll_vy) / 16;

		if (boll_y + boll_vy < 0) {
			boll_vy = -boll_vy;
			if(boll_y < 0) boll_y = 0;
			if(isSound) sound2.play();
			return false;
		}

		if (blockField[xx][yy]) {
			bg1.copyArea(xx * 16 + WIDTH, yy * 16, 16, 16, -WIDTH, 0);
			g.drawImage(backimg1, xx * 16, yy * 16, xx*16 +16, yy*16 +16,
			xx * 16,yy * 16,xx*16 +16,yy*16 +16,this);
			blockField[xx][yy] = false;
			nowBlockCount--;
			if(isSound) { sound1.stop(); sound1.play(); }
			if(isBeem) return true;

			boll_vy = -boll_vy;
			return false;
		}

		// At the paddle line, a ball within 37 pixels of bar_x bounces; anything else is a miss,
		// unless debug mode bounces it anyway.
		if(boll_y + boll_vy > HEIGHT-10) {
			isBeem = false;
			if(boll_x > (bar_x - 37) && boll_x < (bar_x + 37)) {

				//バーの左端に当たると左向きに角度が変わる
				if(boll_x > (bar_x - 37) && boll_x < (bar_x - 20)) {
					// On the left edge, vx drops by one and vy (still positive, heading down)
					// changes so that the sum of both magnitudes stays the same; e.g. vx=7, vy=7
					// becomes 6, 8 and leaves at -8, while vx=-7, vy=7 becomes -8, 6. The guards
					// keep the magnitude of vx between 1 and 9.
					if (boll_vx > 0) {				
						if (boll_vx > 1) { boll_vx--; boll_vy++; }
					} else {
						if (boll_vx > -9 ) { boll_vx--; boll_vy--; }
					}
				}

				//バーの右端に当たると右向きに角度が変わる
				if(boll_x > (bar_x + 20) && boll_x < (bar_x + 37)) {
					// The right edge mirrors this: vx rises by one at the same total speed, e.g.
					// vx=7, vy=7 becomes 8, 6.
					if (boll_vx > 0) {				
						if (boll_vx < 9 ) { boll_vx++; boll_vy--; }
					} else {
						if (boll_vx < -1 ) { boll_vx++; boll_vy++; }
					}
				}

				// A hit within 2 pixels of the centre arms beam mode, unless that field's kantuu
				// parameter turned it off.
				if(boll_x > (bar_x - 3) && boll_x < (bar_x + 3))
					isBeem = true;

			if(mainFlag == GAME1
				&& !isBeemUse1) isBeem = false;

				if(mainFlag == GAME2
					&& !isBeemUse2) isBeem = false;

			boll_vy = -boll_vy;
			if(isSound) sound2.play();
				// barBangCount=7 shows the struck paddle image for the next seven frames.
				barBangCount = 7; return false;
			}

			if(isDebug) {
				boll_vy = -boll_vy;
				return false;
			}

			// A miss switches to the matching MISS state, which the loop ignores until a click
			// restarts the field.
			if(mainFlag == GAME1) mainFlag = MISS1;
			else mainFlag = MISS2;

						isBeem = false;
						lifeCount--;
						// Lives are capped at 20 in init but not floored, so a life of 0 or less
						// ends the game at the first miss.
						if (lifeCount <= 0) mainFlag = GAMEOVER;

						repaint();
						if(isSound) sound3.play();
						return false;
					}
					return true;
		} finally { g.dispose(); }
	}

	//* ボール・バーの描画
	private void BollPaint() {
		// Draws straight to the screen: it erases the ball's previous 11 by 11 square and the
		// paddle strip from the back image, then draws the new ball and paddle.
		if (thread == null) return;
		Graphics g = this.getGraphics();
		if (mainFlag == START1 || mainFlag == START2) {
			// LIFE表示
			g.setFont(new Font("Dialog", Font.BOLD, 25));
			g.setColor(Color.black);
			g.drawString("LIFE "+ lifeCount
							, WIDTH/2- 24, HEIGHT/2 -49);
			g.setColor(Color.cyan);
			g.drawString("LIFE "+ lifeCount
							, WIDTH/2- 25, HEIGHT/2 -50);
		}
				
		// Old positions are clamped to at least 5, and bar_x_old to at least 30, so the erase
		// rectangles never start left of or above the image.
		if(boll_x_old < 5) boll_x_old = 5;
		if(boll_y_old < 5) boll_y_old = 5;
	
		if(boll_x_old - 5 < 0) boll_x_old = 5;
		if(boll_y_old - 5 < 0) boll_y_old = 5;
		g.drawImage(backimg1, boll_x_old - 5, boll_y_old - 5
					,boll_x_old +6, boll_y_old +6, boll_x_old - 5, boll_y_old - 5
					,boll_x_old +6, boll_y_old +6, this);

		if(bar_x_old - 30 < 0) bar_x_old = 30;
		g.drawImage(backimg1, bar_x_old - 30, HEIGHT -10
							,bar_x_old + 31, HEIGHT +71
							, bar_x_old - 30, HEIGHT -10
							,bar_x_old + 31, HEIGHT +71, this);
		
		// bollCG2 marks beam mode.
		if (isBeem) {
			g.drawImage(bollCG2,boll_x - 5, boll_y - 5, this);
		} else {
			g.drawImage(bollCG1,boll_x - 5, boll_y - 5, this);
		}
		bar_x_old = bar_x;
		bar_x = mouse_x;

		if (barBangCount==0) {
			g.drawImage(barCG1, bar_x - 30, HEIGHT -10, this);
		}else {
			g.drawImage(barCG2, bar_x - 30, HEIGHT -10, this);
		}
		if(barBangCount != 0) barBangCount--;

		// The positions drawn now become the ones erased on the next call.
		boll_x_old = boll_x;
		boll_y_old = boll_y;
		g.dispose();

	}

	/**
	 * With precise_block=on, a cell is a block if any pixel in it is opaque; otherwise it needs
	 * more than four.
	 */
	protected void LoadFukuBlock() {
		String tmp = getParameter("precise_block");
		boolean isPreciseTransparent = false;
		if (tmp != null && tmp.equals("on")) {
			isPreciseTransparent = true;
		}
		CreateImage(fukuCG1,true,isPreciseTransparent);
		if(isExtMode)CreateImage(fukuCG2,false,isPreciseTransparent);
	}

	/**
	 * Reads a .k99 image from the class path, falling back to a URL relative to the code base.
	 * After a header that must match come a UTF string, the palette size, a boolean and an int
	 * (read and discarded apart from the size), then the palette, width, height and the byte
	 * length of the pixel data. Any failure sets ErrorMes and yields null.
	 */
	private Image getBakuretuImage(String fname) {
		InputStream fin;

		try{
			try{ fin = getClass().getResourceAsStream(fname);
			} catch(Exception e) {
				fin = new URL(getCodeBase(), fname).openStream();
			}
			if(fin == null){
				fin = new URL(getCodeBase(), fname).openStream();

			}
			try (DataInputStream din = new DataInputStream(fin)) {
			String header = din.readUTF();
			if(!header.equals("BakuretuKen99")) {
				ErrorMes = fname+" BakuretuKen99ファイルではありません";
				System.out.println("Header Error !!!\n");
				repaint();
				return null;
			}
			din.readUTF();
			int pal_max = din.readInt();
			din.readBoolean();
			din.readInt();

			int pal[] = new int[pal_max];
			for(int i=0; i<pal_max; i++) pal[i] = din.readInt();
			int width = din.readInt();
			int height = din.readInt();
			int len = din.readInt();
			int img[] = new int[width * height];

			// パレット番号の差分と連続数によるランレングス展開
			int p0=din.readByte()+128;
			// readByte gives -128..127, so adding 128 yields a palette index of 0..255; the first
			// byte sets the starting colour directly.
			img[0] = pal[p0];
			int ea = p0;
			for(int i = 1, k = 1 ; i < len; i++){
				p0 = din.readByte()+128;
				// A zero byte is an escape: the next byte is a repeat count for the current
				// colour, e.g. 0 then 3 writes three more pixels of pal[ea]. i is bumped because
				// two bytes were used, while k counts pixels.
				if(p0 == 0 ){
					p0 = din.readByte()+128;
					for(int j = k ; j < k + p0; j++) img[j] = pal[ea];
					i++;
					k += p0;
				} else {
					// Any other byte is a step added to the previous index mod 256; e.g. ea=250
					// with a step of 10 gives 4.
					ea = p0 + ea;
					if(ea > 255)ea = ea - 256;
					img[k++] = pal[ea];
				}
			}
			return(createImage(new MemoryImageSource(width, height, img, 0, width) ));
			}
		}catch(Exception e){
			ErrorMes = fname + ":BakuretuKen99" + "画像の読みこみに失敗";
			repaint();
		}	//無理だった場合、ファイルがなかった場合、ファイルがおかしかった場合
			return(null);
		}

	/**
	 * Stops the game and asks the browser to replace the current page with url, resolved against
	 * the document base; a malformed URL is caught as IOException and sets ErrorMes.
	 */
	private boolean jumpHTML( String url ) {

		bg1.dispose();
		thread = null;
		if (url == null) {
			ErrorMes = "移動先URLの指定がありません";
			repaint();
			return false;
		}
		try {
			getAppletContext().showDocument( new URL(getDocumentBase(), url) ,"_self" );
		} catch (IOException e) {
			ErrorMes = "URLへの移動に失敗しました";
			repaint();
			return false;
		}
		return true;
	}

	/**
	 * Grabs a 480 by 560 pixel copy of the block image and marks each 16-pixel cell with enough
	 * opaque pixels in blockFieldBase1 (isP1) or blockFieldBase2, adding to that field's total,
	 * which initBlockField zeroes first. The loading text updates per column, and a field with no
	 * blocks sets ErrorMes.
	 */
	private void CreateImage(Image genImg , boolean isP1 , boolean isPreciseTransparent) {
		PixelGrabber pixelgrabber;
		int gen[] = new int[WIDTH*HEIGHT];
		pixelgrabber = new PixelGrabber(genImg, 0, 0, WIDTH,HEIGHT, gen, 0, WIDTH);
		try {
			pixelgrabber.grabPixels();
		}catch (InterruptedException e) {
			System.err.println("interrupted waiting for pixels!");
			System.exit(0);
		}

		if(isP1) {
			for(int x = 0; x < 30; x++){
				for (int y = 0; y < 35; y++) {
					boolean flag = isPreciseTransparent ? haveColorGen(gen,x*16,y*16) : haveColor(gen,x*16,y*16);

					blockFieldBase1[x][y] = flag;
					if(flag) allBlockCount1++;
				}
				loading2 = "Block1 Making ..."+(x+1)+"/30";
				repaint();
			}
			if(allBlockCount1 < 1){
				ErrorMes = "画像のブロック化に失敗しました";
				repaint();
			}
		}else {
			for(int x = 0; x < 30; x++){
				for (int y = 0; y < 35; y++) {
					boolean flag = isPreciseTransparent ? haveColorGen(gen,x*16,y*16) : haveColor(gen,x*16,y*16);

					blockFieldBase2[x][y] = flag;
					if(flag) allBlockCount2++;
				}
				loading3 = "Block2 Making ..."+(x+1)+"/30";
				repaint();
			}
			if(allBlockCount2 < 1){
				ErrorMes = "画像のブロック化に失敗しました";
				repaint();
			}
		}
		System.gc();
	}

	// 16x16の範囲に不透明な点が5個以上あればブロックとする
	private boolean haveColor(int gen[],int x,int y) {
		// With the default ARGB pixels, a negative int means an alpha of 128 or more, which is the
		// opacity test here. ref is the cell's top-left index; l steps by rows of 480 and k by
		// columns.
		int count = 0;
		int ref = x + (y * WIDTH);
		for(int k = 0; k < 16; k++){
			for(int l = 0; l < 16; l++){
				if(gen[ref+(l * WIDTH) + k] < 0) count++;
			}
		}
		return( count > 4 );
	}

	private boolean haveColorGen(int gen[],int x,int y) {
		// Same scan, but it returns at the first opaque pixel.
		int count = 0;
		int ref = x + (y * WIDTH);
		for(int k = 0; k < 16; k++){
			for(int l = 0; l < 16; l++){
				if(gen[ref+(l * WIDTH) + k] < 0) return true;
			}
		}
		return false;
	}

	/**
	 * Key code 45, the '-' character, lowers WAIT by one per press and so shortens the tick,
	 * stopping once WAIT is below 8. The change lasts until a start click or a reset reloads WAIT1
	 * or WAIT2.
	 */
	public boolean keyDown(Event e, int key) {
					if(key == 45) { if( WAIT < 8 )return true; WAIT--; System.out.println("-  DOWN WAIT - WAIT="+WAIT); }
		return true;
	}
}
