/*
 * Runs a brick-breaker applet whose blocks are cut from a picture. init reads applet parameters
 * and queues images, and run waits for them. run then turns each stage's block image into a
 * 30-by-35 grid of 16-pixel cells and drives a timer loop that moves the ball, tests walls, blocks
 * and the paddle, and redraws only the changed spots. Mouse clicks step mainFlag through title,
 * start, play, miss, game-over and win states, and the loop thread reads that flag on every tick.
 * A 960-pixel-wide back image holds the visible stage on its left half and the same scene without
 * blocks on its right half, so breaking a block copies one cell from right to left. A stage must
 * be reset before play so that the live grid, the block count and the back image agree.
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
 * The applet is the Runnable for its own game-loop thread; a tick runs only while the thread field
 * still points to the running thread, so setting it to null ends the loop.
 */
public class BakuBlockV76 extends Applet implements Runnable {

	// 画面サイズ
	static final int WIDTH = 480;
	static final int HEIGHT = 560;
	/**
	 * Live grid for the current stage, indexed [column][row] of 16-pixel cells; true means a block
	 * still stands there.
	 */
	boolean[][] blockField;
	/**
	 * Blocks left in the live grid; a stage is cleared once this drops to okBlockCount1 or
	 * okBlockCount2.
	 */
	int nowBlockCount;
	/**
	 * Stage templates built once from the block images; each reset copies one of them into
	 * blockField.
	 */
	boolean[][] blockFieldBase1;
	boolean[][] blockFieldBase2;
	/**
	 * Blocks found in each template, counted while it is built and used to seed nowBlockCount on
	 * reset.
	 */
	int allBlockCount1;
	int allBlockCount2;
	
	//ボール状態
	boolean isInit; //たぶんいらない
	/**
	 * Remaining lives; init caps it at 20, and a miss that brings it to zero or below ends the
	 * game.
	 */
	int lifeCount;
	int lifeCountBase; //初期値を保存しておく変数			
	//バルカン状態
	boolean isBeem;
	boolean isBeemUse1; //このステージで使うか
	boolean isBeemUse2; //このステージで使うか
	//パドルヒビ
	int barBangCount;

	//クリア条件ブロック数
	int okBlockCount1;
	/**
	 * Both thresholds let play end early: with a value of 10, the stage clears while up to 10
	 * blocks still stand.
	 */
	int okBlockCount2;
	
	//クリア後に移動するURL
	String nextURL;

	/**
	 * Enables a second stage built from fuku2; without it, clearing stage one wins the game.
	 */
	boolean isExtMode=false;
	boolean isDebug=false; //パドルの下が抜けないモード
	
	//ボール
	int boll_x,boll_y;
	/**
	 * Ball velocity in pixels per tick; a bounce flips one axis, and the paddle edges nudge both
	 * axes by one.
	 */
	int boll_vx,boll_vy;
	//バー座標
	int bar_x,mouse_x;
	/**
	 * Positions drawn on the previous frame, used by BollPaint to erase the old ball and paddle
	 * from the back image.
	 */
	int boll_x_old,boll_y_old,bar_x_old;
	//経過時間待ち
	int WAIT=20; //初期遅い

	/**
	 * Per-stage tick delays in milliseconds from the wait and wait2 parameters; WAIT holds the one
	 * in use.
	 */
	int WAIT1,WAIT2;
	//２重バッファ用
	Graphics bg1;
	/**
	 * Left half is the visible stage, right half the same scene with no blocks, from which broken
	 * cells are copied.
	 */
	Image backimg1;
	Image bollCG1,bollCG2; //ボル(キラキラ)
	Image barCG1,barCG2; //バー
	Image titleCG;
	Image haikeiCG,haikeiCG2,bonusCG; //背景CG
	Image fukuCG1,fukuCG2; //ブロックのあるなしがわかるCG
	//効果音
	boolean isSound;
	String ErrorMes;

	/**
	 * Tracks image loading by ID: 0 backgrounds, 1 paddle, ball and title, 2 bonus, 3 block
	 * images; paint shows an error screen for a failed ID.
	 */
	MediaTracker mt;
	AudioClip sound1;
	AudioClip sound2;
	AudioClip sound3;
	/**
	 * Progress lines shown on the loading screen; run and CreateImage update them.
	 */
	String loading1="";
	String loading2="";
	String loading3="";
	String copyright="";

	/**
	 * Cell column and row last tested by BollMove.
	 */
	int xx,yy;

	//Thread
	Thread thread;
	//-----------------------------------------------

	//メインフラグ
	static final int LOADING	= 0;
	static final int TITLE		= 1;
	static final int START1		= 2;
	static final int GAME1		= 3;
	static final int MISS1		= 4;
	static final int START2		= 5;
	static final int GAME2		= 6;
	static final int MISS2		= 7;
	static final int GAMEWIN	= 8;
	static final int GAMEOVER	= 9;
	/**
	 * Read by the loop, paint and the mouse handlers; clicks advance it, and the loop sets the
	 * miss, clear and win states.
	 */
	int mainFlag = LOADING;

	//-----------------------------------------------
	// ゲーム初期化用 
	//-----------------------------------------------
	public void init() {

		// ローカル変数用
		String param;
		String params;

		System.out.println(" ------------------------------------------ ");
		System.out.println("   Tsubame Block Applet V7.7F2              ");
		System.out.println("                       (c) Tsubame 1999-2002");
		System.out.println(" ------------------------------------------ ");

		mt = new MediaTracker(this);
		// One more column and row than the 30 by 35 cells the screen holds; a ball with x+vx = 480
		// passes the wall test and indexes column 30, which is never set true and reads false.
		blockField=new boolean[30+1][36+1];
		blockFieldBase1=new boolean[30+1][36+1];
		blockFieldBase2=new boolean[30+1][36+1];


	    ErrorMes=null;

	    isBeem=false; //バルカン初期化


		barBangCount=0;

    	//２重バッファ用 -- 
    	backimg1 = createImage(960,HEIGHT);
    	bg1 = backimg1.getGraphics();
        
		// Tick delay in milliseconds; a missing value gives 23, and wait2 falls back to the same
		// value.
		param = getParameter("wait"); //ウエイト設定

		//Delayを設定する
		if(param!=null){
			WAIT1=Integer.parseInt(param);
		}else{
			WAIT1=23;
		}
		
		param = getParameter("wait2"); //ウエイト設定
		if(param!=null){ //Delayを設定する
			WAIT2=Integer.parseInt(param);
		}else{
			WAIT2=WAIT1;
		}
		

		//CopyRight
		param = getParameter("copyright");
		if(param!=null){
			copyright=param;
		}

		//自前ローダー
		param = getParameter("title_is_k99");
	    // With title_is_k99 on, paddle, ball and title come from the custom decoder and are not
	    // added to the MediaTracker, since they are built in memory.
	    if(param!=null && param.equals("on")){
			barCG1=   getBakuretuImage("bar1.k99");
			barCG2=   getBakuretuImage("bar2.k99");
			bollCG1=  getBakuretuImage("boll1.k99");
			bollCG2=  getBakuretuImage("boll2.k99");
			titleCG=  getBakuretuImage("title.k99");

		//AWT標準
	    }else{
			barCG1  = getImage(this.getCodeBase(),"bar1.gif");
			mt.addImage(barCG1,1);
			barCG2  = getImage(this.getCodeBase(),"bar2.gif");
			mt.addImage(barCG2,1);
			bollCG1 = getImage(this.getCodeBase(),"boll1.gif");
			mt.addImage(bollCG1,1);
			bollCG2 = getImage(this.getCodeBase(),"boll2.gif");
			mt.addImage(bollCG2,1);
			titleCG = getImage(this.getCodeBase(),"title.gif");
			mt.addImage(titleCG,1);
		}

		//背景CG
		param = getParameter("cg");
		// Type is the text after the first dot, so bg.K99 goes to the decoder while a.b.gif yields
		// b.gif and goes to getImage; only all-lower or all-upper k99 match.
		params=param.substring(param.indexOf('.')+1);
		//小文字版と大文字版
		if(params.equals("k99") || params.equals("K99")){
			haikeiCG= getBakuretuImage(param);
		}else{
			haikeiCG = getImage(this.getCodeBase(),param);
			mt.addImage(haikeiCG,0);
		}
		//背景CG2
		param = getParameter("cg2");
		if(param!=null){
			params=param.substring(param.indexOf('.')+1);
			//小文字版と大文字版
			if(params.equals("k99") || params.equals("K99")){
				haikeiCG2= getBakuretuImage(param);
			}else{
				haikeiCG2 = getImage(this.getCodeBase(),param);
				mt.addImage(haikeiCG2,0);
			}
		}else{
			// Without cg2, stage two draws only the main background.
			haikeiCG2=null;
		}

		

		//ボーナスCG
		param = getParameter("bonus");
		if(param!=null){
			params=param.substring(param.indexOf('.')+1);
			//小文字版と大文字版
			if(params.equals("k99") || params.equals("K99")){
				bonusCG= getBakuretuImage(param);
			}else{
				bonusCG = getImage(this.getCodeBase(),param);
				mt.addImage(bonusCG,2);
			}
		}else{
			// Without bonus, the win screen shows the main background.
			bonusCG=null;
		}

		//ブロック(服)CG
		param = getParameter("fuku1");
		params=param.substring(param.indexOf('.')+1);
		//小文字版と大文字版
		if(params.equals("k99") || params.equals("K99")){
			fukuCG1= getBakuretuImage(param);
		}else{
			fukuCG1 = getImage(this.getCodeBase(),param);
			mt.addImage(fukuCG1,3);
		}

		//ブロックの数
		param = getParameter("ok1");
		if(param!=null){
			okBlockCount1=Integer.parseInt(param);
		}else{
			okBlockCount1=0;
		}

		// Piercing stays allowed unless kantuu1 is exactly off.
		param = getParameter("kantuu1");
		if(param!=null && param.equals("off")){
			isBeemUse1=false;
		}else{
			isBeemUse1=true;
		}
		
		//Life設定
		param = getParameter("life");
		if(param!=null){
			lifeCount=Integer.parseInt(param);
		}else{
			lifeCount=8;
		}

		// lifeCountBase keeps the capped value so that a restart after game over restores it.
		if(lifeCount>20) lifeCount=20;
		
		lifeCountBase=lifeCount; //初期値を保存しておく変数
		
		param = getParameter("next");
		if(param!=null){
			nextURL=param;
		}else{
			nextURL=null;
		}

		param = getParameter("sound");
	    if(param!=null && param.equals("on")){
	    	isSound=true;
		}else{
			isSound=false;
		}
		//サウンドON
		if(isSound){
			// Clips are loaded only when sound is on; every play call is guarded by isSound.
			sound1=getAudioClip(getCodeBase(),"sound1.au"); //ブロック
			sound2=getAudioClip(getCodeBase(),"sound2.au"); //わくあたり
			sound3=getAudioClip(getCodeBase(),"sound3.au"); //ミス音
			System.out.println("-SoundMode-");
		}

		isDebug=false;
		//ゴムボールモード
		param = getParameter("debug_mode");
	    // Debug mode makes the ball bounce off the bottom instead of costing a life.
	    if(param!=null && param.equals("on")) isDebug=true;

		param = getParameter("ext_mode");
	    if(param!=null && param.equals("on")){
	    	isExtMode=true;
		}else{
			isExtMode=false;
		}

		// Stage-two parameters are read only in extension mode; otherwise fukuCG2 stays null and
		// no code path draws it.
		if(isExtMode){
			//ブロック(服)CG2
			param = getParameter("fuku2");
			params=param.substring(param.indexOf('.')+1);
			//小文字版と大文字版
			if(params.equals("k99") || params.equals("K99")){
				fukuCG2= getBakuretuImage(param);
			}else{
				fukuCG2 = getImage(this.getCodeBase(),param);
				mt.addImage(fukuCG2,3);
			}


			//ブロックの数
			param = getParameter("ok2");
			if(param!=null){
				okBlockCount2=Integer.parseInt(param);
			}else{
				okBlockCount2=0;
			}
	
			param = getParameter("kantuu2");
			if(param!=null && param.equals("off")){
				isBeemUse2=false;
			}else{
				isBeemUse2=true;
			}
		
	    }

	}



/* マウス ========================================== */
	public boolean mouseDown(Event e, int x, int y) {

		// タイトル画面
		if(mainFlag==TITLE){
			// A click anywhere moves from the title to the stage-one start; the ball waits on the
			// paddle until the next click.
			mainFlag=START1;
			repaint();
			return true;
		}

		if(mainFlag==START1){
			mainFlag=GAME1;
			// The stage's delay takes effect only when play begins.
			WAIT=WAIT1;
			repaint();
			return true;
		}

		if(mainFlag==START2){
			WAIT=WAIT2;
			mainFlag=GAME2;
			repaint();
			return true;
		}

		if(mainFlag==MISS1){
			mainFlag=START1;
			// After a miss, only ball and paddle return to the start spot, moving up and right at
			// 7 pixels per axis; broken blocks stay broken.
			boll_x=100; boll_y=535;
			boll_x_old=100; boll_y_old=535;
			boll_vx=7;boll_vy=-7;

			bar_x=100; bar_x_old=100;
			repaint();
			return true;
		}

		if(mainFlag==MISS2){
			mainFlag=START2;
			boll_x=100; boll_y=535;
			boll_x_old=100; boll_y_old=535;
			boll_vx=7;boll_vy=-7;

			bar_x=100; bar_x_old=100;
			repaint();
			return true;
		}

		if(mainFlag==GAMEOVER){
			mainFlag=TITLE;
			// Game over returns to the title with stage one rebuilt and lives restored, even when
			// the game ended in stage two.
			ResetBlockField1();
			return true;
		}
		if(mainFlag==GAMEWIN){
			// On the win screen a click leaves for the next page when one is set and otherwise
			// does nothing.
			if(nextURL!=null){
				jumpHTML(nextURL);
			 }
			return true;
		}
		return true;
	}
//----------------------
	public boolean mouseMove(Event e, int x, int y) {
		// Mouse x is stored only during start and play; BollPaint copies it into bar_x on the next
		// frame.
		if(mainFlag==START1 || mainFlag==START2 || mainFlag==GAME1 || mainFlag==GAME2){
			mouse_x=x;
		}
		return true;
	}

	private void initBlockField(){
		/* フィールド初期化 =========================*/
		nowBlockCount=0;
		allBlockCount1=0;
		allBlockCount2=0;
    		for(int xx=0;xx<30;xx++){
    			for(int yy=0;yy<35;yy++){
    					blockField[xx][yy]=false;
    				}
    			}
    		// A failure while building templates sets an error, and paint then stops the loop.
    		try{
    	  	  	LoadFukuBlock();
    	  	}catch(Exception e){
    			ErrorMes="ブロックデータ読み込みエラー";
    			repaint();
    	  	}

	}
	private void ResetBlockField1(){

		// Ball starts at (100,535) moving up and right, with the paddle centred at x=100.
		boll_x=100; boll_y=535;
		boll_x_old=100; boll_y_old=535;
		boll_vx=7;boll_vy=-7;

		bar_x=100; bar_x_old=100;
		isBeem=false;
		WAIT=WAIT1;
		lifeCount=lifeCountBase;
		nowBlockCount=allBlockCount1;

		//ブロック復帰
		for(int xx=0;xx<30;xx++){
			for(int yy=0;yy<37;yy++){
				// Copied cell by cell so that play never changes the template.
				blockField[xx][yy]=blockFieldBase1[xx][yy];
			}
		}
		//背景画面
		bg1.setColor(Color.gray);
		// Left half gets the background, the optional stage-two blocks and the stage-one blocks;
		// right half gets the same without stage-one blocks, so breaking a stage-one block reveals
		// the stage-two picture beneath it.
		bg1.fillRect(0,0,960,HEIGHT);
		bg1.drawImage(haikeiCG,0,0,this);
		if(isExtMode) bg1.drawImage(fukuCG2,0,0,this);
		bg1.drawImage(fukuCG1,0,0,this);

		bg1.drawImage(haikeiCG,WIDTH,0,this);
		if(isExtMode) bg1.drawImage(fukuCG2,WIDTH,0,this);
		// Cells the template counts as empty are restored from the right half now, so sparse
		// pixels too few to make a block are not shown.
		for(int xx=0;xx<30;xx++){
			for(int yy=0;yy<35;yy++){
				if(blockField[xx][yy]==false){
					bg1.copyArea(xx*16+WIDTH,yy*16,16,16,-WIDTH,0);
				}
			}
		}


		repaint();
	}
	private void ResetBlockField2(){

		boll_x=100; boll_y=535;
		boll_x_old=100; boll_y_old=535;
		boll_vx=7;boll_vy=-7;
		bar_x=100; bar_x_old=100;
		isBeem=false;
		WAIT=WAIT2;
		// Lives carry over from stage one; only ball, paddle, speed and blocks reset.
		nowBlockCount=allBlockCount2;

		//ブロック復帰
		for(int xx=0;xx<30;xx++){
			for(int yy=0;yy<37;yy++){
				blockField[xx][yy]=blockFieldBase2[xx][yy];
			}
		}

		//背景画面
		bg1.setColor(Color.gray);
		// Stage two layers cg2 over the main background on both halves and puts fuku2 only on the
		// left.
		bg1.fillRect(0,0,960,HEIGHT);
		bg1.drawImage(haikeiCG,0,0,this);
		if(haikeiCG2!=null) bg1.drawImage(haikeiCG2,0,0,this);
		bg1.drawImage(fukuCG2,0,0,this);

		bg1.drawImage(haikeiCG,WIDTH,0,this);
		if(haikeiCG2!=null) bg1.drawImage(haikeiCG2,WIDTH,0,this);
		for(int xx=0;xx<30;xx++){
			for(int yy=0;yy<35;yy++){
				if(blockField[xx][yy]==false){
					bg1.copyArea(xx*16+WIDTH,yy*16,16,16,-WIDTH,0); //コピー
				}
			}
		}

		repaint();
	}

//------------------------------------
// 再描写
//------------------------------------
  public void paint(Graphics g) {
		// ロードエラー表示

		if(mt.isErrorID(0)){
			// A failed load for tracker IDs 0 to 3 replaces the screen with an error and clears
			// thread, which ends the game loop.
			g.setColor(Color.red);
			g.fillRect(0,0,WIDTH,HEIGHT);
			g.setFont(new Font("Dialog",Font.ITALIC,16));
			g.setColor(Color.yellow);
			g.drawString("背景CG読み込みエラー",100,60);
			thread = null;
			return;
		}
		if(mt.isErrorID(1)){
			g.setColor(Color.red);
			g.fillRect(0,0,WIDTH,HEIGHT);
			g.setFont(new Font("Dialog",Font.ITALIC,16));
			g.setColor(Color.yellow);
			g.drawString("ボール・タイトルCG読み込みエラー",100,60);
			thread = null;
			return;
		}
		if(mt.isErrorID(2)){
			g.setColor(Color.red);
			g.fillRect(0,0,WIDTH,HEIGHT);
			g.setFont(new Font("Dialog",Font.ITALIC,16));
			g.setColor(Color.yellow);
			g.drawString("ボーナスCG読み込みエラー",100,60);
			thread = null;
			return;
		}
		if(mt.isErrorID(3)){
			g.setColor(Color.red);
			g.fillRect(0,0,WIDTH,HEIGHT);
			g.setFont(new Font("Dialog",Font.ITALIC,16));
			g.setColor(Color.yellow);
			g.drawString("ブロック(服)CG読み込みエラー",100,60);
			thread = null;
			return;
		}

		// Errors from decoding, block building, timing or navigation are shown here, and the back
		// buffer's graphics are released.
		if(ErrorMes!=null){
			g.setColor(Color.red);
			g.fillRect(0,0,WIDTH,HEIGHT);
			g.setColor(Color.yellow);
			g.drawString(ErrorMes,100,60);
			bg1.dispose();
			thread = null;
			return;
		}


		// The loading screen draws directly and shows the three progress lines.
		if(mainFlag==LOADING){//ロード画面
			g.setColor(Color.black);
			g.fillRect(0,0,WIDTH,HEIGHT);
	    	g.setColor(Color.red);
			g.setFont(new Font("Dialog",Font.ITALIC,16));
    		g.drawString("Now Loading ...",190,250);
			g.setColor(Color.cyan);
			g.setFont(new Font("Dialog",Font.ITALIC,14));
			g.drawString(" Tsubame Block Extension Applet V7.7F (c)Tsubame 2002 (FreeSoft)",2,20);
			g.setColor(Color.white);
			g.setFont(new Font("Dialog",Font.BOLD,18));
			g.drawString(copyright,10,50);
			g.setColor(Color.lightGray);
			g.setFont(new Font("Dialog",Font.ITALIC,14));
			g.drawString(loading1,170,270);
			g.drawString(loading2,170,290);
			g.drawString(loading3,170,310);
			return;
		}
		// 背景全体を補完する作業
		g.drawImage(backimg1,0,0,WIDTH,HEIGHT,0,0,WIDTH,HEIGHT,this);

		// Every other state first copies the visible left half of the back image, then overlays
		// its own picture or text; the title covers it completely.
		if(mainFlag==TITLE){//タイトル画面
			g.drawImage(titleCG,0,0,WIDTH,HEIGHT,0,0,WIDTH,HEIGHT,this);
		}
		// Text is drawn twice, black and offset by one pixel and then in colour, to give a shadow.
		if(mainFlag==MISS1 || mainFlag==MISS2){//みす画面
    			g.setFont(new Font("Dialog",Font.BOLD,25));
    			g.setColor(Color.black);
    			g.drawString("MISS!",216,231);
    			g.setColor(Color.red);
    			g.drawString("MISS!",215,230);
    		}

		if(mainFlag==GAMEOVER){//ゲームオーバー画面
    			g.setFont(new Font("Dialog",Font.BOLD,30));
    			g.setColor(Color.black);
    			g.drawString("- GAME OVER -",142,231);
    			g.setColor(Color.red);
    			g.drawString("- GAME OVER -",140,230);
		}
    		if(mainFlag==GAMEWIN){ //ゲームクリア画面
    			if(bonusCG!=null){
    				g.drawImage(bonusCG,0,0,this);
    			}else{
    				g.drawImage(haikeiCG,0,0,this);
    			}

    			g.setFont(new Font("Dialog",Font.BOLD,30));
    			// The message depends on whether a next page is set, matching what a click does in
    			// mouseDown.
    			if(nextURL!=null){
    				g.setColor(Color.black);
    				g.drawString("- Go Next Page ! -",132,511);
    				g.setColor(Color.yellow);
    				g.drawString("- Go Next Page ! -",130,511);
    			}else{
    				g.setColor(Color.black);
    				g.drawString("- YOU WIN -",162,511);
    				g.setColor(Color.yellow);
    				g.drawString("- YOU WIN -",160,511);
    			}
    		}

  	}



	/**
	 * Skips the default clear before painting, so frames do not flicker.
	 */
	public void update(Graphics g) {
		//画面を消さずにそのまま描画する
		paint(g);
	}

//-----------------------------------
  public void start() {
    	// stop() disposed the back-page graphics, so the restarted loop needs a new one.
    	bg1 = backimg1.getGraphics();
    	// A new thread is made only when the field is null, which stop, the win branches and the
    	// error screens leave behind.
    	if (thread == null) {
      		thread = new Thread(this);
      	}
      thread.start();
  }

//-----------------------------------
  public void stop() {
    	// Clearing thread ends the loop after its current tick.
    	bg1.dispose();
    	thread = null;
  }

	/**
	 * スレッド本体
	 */
	public void run() {
		// Shows the loading screen before waiting on images.
		loading1="Image Loading...";
		repaint();
			int i;
			try {
				// Waits on each tracker ID in turn from 0 to 3; images from the custom decoder are
				// not tracked because they are already built.
				for(i=0;i<4;i++){
					mt.waitForID(i);
				}
				repaint();
			} catch (InterruptedException e) {
				ErrorMes="Image Wait Error!";
				repaint();
				System.out.println("Image Wait Error!");
				return;
			}

			loading1="Image Loading...Done";

		//初期化
		initBlockField();
		// Templates are built first; stage one is then loaded from them into the live grid and the
		// back image.
		ResetBlockField1();

		mainFlag=TITLE;
		//画面書き込み！
  		repaint();
  		// Low priority leaves time for the event thread; the loop runs until stop, an error screen
  		// or a win clears thread.
  		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
  		while(Thread.currentThread() == thread) {
  			try {
  				//ここが待つところです。
	    			thread.sleep(WAIT);
	  		} catch(InterruptedException e) {
	  			ErrorMes="タイマーエラー";
					repaint();
	  		}
  			// Title ticks only sleep.
  			if(mainFlag==TITLE) continue;
  			// Before launch the ball rides on the paddle's x from the last frame.
  			if(mainFlag==START1 || mainFlag== START2){
  				//ボールをバーに乗せて表示
  				boll_x=bar_x;
  				BollPaint();
			}

			if(mainFlag==GAME1 || mainFlag==GAME2){
  				// A false result means BollMove already reversed a velocity or changed state this
  				// tick, so the ball does not advance and nothing is redrawn.
  				if(BollMove()==false) continue;

  				boll_x=boll_x+boll_vx;
  				boll_y=boll_y+boll_vy;

  				//1面のクリアの場合は遷移
  				if(mainFlag==GAME1 && nowBlockCount<=okBlockCount1){
  					// Stage one cleared: extension mode goes to the stage-two start; otherwise the
  					// game is won and the loop stops.
  					if(isExtMode){
  						mainFlag=START2;
  						ResetBlockField2();
  					}else{
	  					mainFlag=GAMEWIN;
	  					thread=null;
  					}
  					repaint();
  					continue;
  				}
				//２面クリア
  				if(mainFlag==GAME2 && nowBlockCount<=okBlockCount2 ){

  			      // Clearing stage two ends the game, and break leaves the loop at once.
  			      mainFlag=GAMEWIN;
  			      thread=null;
  			      repaint();
  			      break;
				}else{
  					BollPaint();
  				}
  			}
  			//*****
  			if(mainFlag==MISS1 || mainFlag==MISS2){

  			}
  			//*****
  		}
System.out.println("- Thread STOP -\n");
	}

	/* ボールの動き ---------------- */
  	//-----------------------------------
	protected boolean BollMove(){
	// When the loop is stopping nothing is tested, and the caller may advance the ball one last
	// step.
	if(thread==null){
			return true;
		}

		// 画面のGraphicsを取得
		Graphics g = getGraphics();
		try {

	    // First test uses the next x with the current row, so a block met from the side flips vx.
	    xx=(boll_x+boll_vx)/16;
		yy=boll_y/16;

  		//▼-- 壁
  		if(boll_x+boll_vx>WIDTH ||
  		   boll_x+boll_vx<0){
  				// Ball bounces off the left or right edge; its position is clamped into 0..480 and
  				// the step is skipped this tick.
  				boll_vx=-boll_vx;

  				if(boll_x>WIDTH) boll_x=WIDTH;
  				if(boll_x<0)   boll_x=0;
  				if(isSound) sound2.play();
 			return false;
		}


	    //▼-- ブロック
  		if(blockField[xx][yy]==true){
  			// Breaking copies the cell from the block-free right half to the left, then draws that
  			// 16-pixel cell to the screen at once.
  			bg1.copyArea(xx*16+WIDTH,yy*16,16,16,-WIDTH,0); //コピー
  			g.drawImage(backimg1,xx*16,yy*16,xx*16+16,yy*16+16,xx*16,yy*16,xx*16+16,yy*16+16,this);
  			blockField[xx][yy]=false;
  			nowBlockCount--;
  			if(isSound){
					// Stopping first lets the sound restart on rapid hits.
					sound1.stop();
					sound1.play();
				}
  			// A piercing ball keeps its course and moves on through.
  			if(isBeem){
  				return true;
  			}
  			boll_vx=-boll_vx;
  			return false;
		}
  		//▼-- 上下
		xx=(boll_x+boll_vx)/16;
  	    yy=(boll_y+boll_vy)/16;

  		// Ball bounces off the top edge, clamped at 0.
  		if(boll_y+boll_vy<0){
  			boll_vy=-boll_vy;

  			if(boll_y<0) boll_y=0;
  			if(isSound) sound2.play();
 			return false;
		}
  		if(blockField[xx][yy]==true){
  			bg1.copyArea(xx*16+WIDTH,yy*16,16,16,-WIDTH,0);
  			g.drawImage(backimg1,xx*16,yy*16,xx*16+16,yy*16+16,xx*16,yy*16,xx*16+16,yy*16+16,this);
  			blockField[xx][yy]=false;
  			nowBlockCount--;
  			if(isSound){
					sound1.stop();
					sound1.play();
				}
  			if(isBeem){
  				return true;
  			}
  			boll_vy=-boll_vy;
  			return false;
		}

		//▼-- バー
  		if(boll_y+boll_vy>550){
  			// Reaching the paddle line (next y past 550) always ends piercing; a fresh one must be
  			// earned on this hit.
  			isBeem=false;
    		// The paddle spans bar_x-30 to bar_x+30, widened by 7 on each side for the ball.
    		if(boll_x>bar_x-30-7 &&
    			 boll_x<bar_x+30+7){
    				//バーの左端で角度を変える
    				if(boll_x>bar_x-30-7 && boll_x<bar_x-20){
    					// Left end: moving right, vx shrinks to no less than 1 while vy grows, so
    					// vx 7, vy 7 becomes 6 and 8 and rebounds at vy -8; moving left, vx goes
    					// toward -9 and vy shrinks.
    					if(boll_vx>0){
    						if(boll_vx>1){
		    					boll_vx--; boll_vy++;
							}
    					}else{
    						if(boll_vx> -9){
		    					boll_vx--; boll_vy--;
							}
						}
    				}
    				//バーの右端で角度を変える
    				if(boll_x>bar_x+20 && boll_x<bar_x+30+7){
						// Right end mirrors it: moving right, vx rises to at most 9 as vy shrinks;
						// moving left, vx rises to -1 as vy grows.
						if(boll_vx>0){
    						if(boll_vx<9){
		    					boll_vx++; boll_vy--;
		    				}
    					}else{
    						if(boll_vx<-1){
		    					boll_vx++; boll_vy++;
		    				}
		    			}
    				}
    				//バーの中央ならバルカン
    				if(boll_x>bar_x-3 && boll_x<bar_x+3){
						// Within 2 pixels of the centre the ball starts piercing.
						isBeem=true;
    				}


  			// Stages whose kantuu parameter is off never keep piercing.
  			if(mainFlag==GAME1 && isBeemUse1==false) isBeem=false;
  			if(mainFlag==GAME2 && isBeemUse2==false) isBeem=false;
  			boll_vy=-boll_vy;
  			if(isSound) sound2.play();
  			// Shows the cracked paddle for the next 7 drawn frames.
  			barBangCount=7;
  			return false;
		}else{
			// Past the paddle: debug mode bounces; otherwise the stage's miss state is set and a
			// life is lost, and zero lives means game over.
			if(isDebug){
				boll_vy=-boll_vy;
				return false;
			}else{ //ミス
				if(mainFlag==GAME1)
					mainFlag=MISS1;
				else
		  	    	mainFlag=MISS2;

	  			isBeem=false;
	  			lifeCount--;
	  			if(lifeCount<=0)
	  				mainFlag=GAMEOVER;
	  			repaint();
	  			if(isSound) sound3.play();
  				return false;
  			}
		}
		}

	// No contact this tick, so the caller advances the ball.
	return true;
		} finally { g.dispose(); }
}

//-----------

  //-----------------------------------
  private void BollPaint(){
	if(thread==null){
			return;
	}

	   	// 画面のGraphicsを取得
   Graphics g = getGraphics();

   // Life count is drawn each tick during launch, with a one-pixel shadow.
   if(mainFlag==START1 || mainFlag==START2){
   	g.setFont(new Font("Dialog",Font.BOLD,25));
  	g.setColor(Color.black);
  	g.drawString("LIFE " + lifeCount,216,231);
  	g.setColor(Color.cyan);
  	g.drawString("LIFE " + lifeCount,215,230);
   }

     //前のボールを消す
  		if(boll_x_old<5) boll_x_old=5;
  		// Old ball position is kept at 5 or more so that the 11-by-11 erase square starts on
  		// screen.
  		if(boll_y_old<5) boll_y_old=5;
  		if(boll_x_old-5<0) boll_x_old=5;
  		if(boll_y_old-5<0) boll_y_old=5;

		// Erasing copies that square of the back image over the old ball.
		g.drawImage(backimg1,boll_x_old-5,boll_y_old-5,boll_x_old+6,boll_y_old+6,boll_x_old-5,boll_y_old-5,boll_x_old+6,boll_y_old+6,this);

  	   	// Old paddle is erased by a 61-pixel strip from y 550; its x is kept at 30 or more so that
  	   	// the strip starts at x 0 or later.
  	   	if(bar_x_old-30<0) bar_x_old=30;
     //前のバーを消す
	g.drawImage(backimg1,bar_x_old-30,550,bar_x_old+31,631,bar_x_old-30,550,bar_x_old+31,631,this);
    // A piercing ball uses the second ball image.
    if(isBeem){
  		//バルカン中のボール
  		g.drawImage(bollCG2,boll_x-5,boll_y-5,this);
  	}else{
  		//通常のボール
  		g.drawImage(bollCG1,boll_x-5,boll_y-5,this);
  	}
  		// The paddle follows the mouse only here, after the ball is drawn; the new x is where it
  		// is drawn this frame and erased next frame.
  		bar_x_old=bar_x;
  		bar_x=mouse_x;

  	// barBangCount counts down once per drawn frame, so the cracked paddle shows for 7 frames
  	// after a hit.
  	if(barBangCount==0)
  	 	g.drawImage(barCG1,bar_x-30,550,this);
  	else
  		g.drawImage(barCG2,bar_x-30,550,this);

  	if(barBangCount!=0) barBangCount--;

  	boll_x_old=boll_x;
  	boll_y_old=boll_y;
  	g.dispose();
//---------------------------
}

//---------------------------------
protected void LoadFukuBlock(){

	// With precise_block on, any opaque pixel makes a cell a block; otherwise more than 4 are
	// needed.
	boolean t_precise_block=false;
	String param = getParameter("precise_block"); //細かめ判定
    if(param!=null && param.equals("on")){
   		t_precise_block=true;
	}
 	// Stage-one template is always built; stage two only in extension mode.
 	CreateImage(fukuCG1,true,t_precise_block);
 	if(isExtMode)
	 	CreateImage(fukuCG2,false,t_precise_block);
}

//k99形式の画像を読み込む
//----------------------------------
private Image getBakuretuImage(String imgName){

	InputStream istr;
	String buff;
	try{
	  		 try{
	  			 // Tries a class resource first, then the same name under the code base if that
	  			 // throws or finds nothing.
	  			 istr=getClass().getResourceAsStream(imgName);
	  		 }catch(Exception ex){
	  			 istr=(new URL(getCodeBase(),imgName)).openStream();
	  		 }
	  		 //見つからなければcodeBaseから
	  		 if(istr==null){
	  			 istr=(new URL(getCodeBase(),imgName)).openStream();
	  		 }
	  		 
	    	try(DataInputStream dis=new DataInputStream(istr)){
	 	
	    		// Data starts with a UTF header that must match; on a mismatch the error is shown
	    		// and null returned.
	    		buff=dis.readUTF();
	    		if(!buff.equals("Tsubame99")){
	    			ErrorMes=imgName+" Tsubame99ファイルではありません";
	    			System.out.println("Header Error !!!\n");
	    			repaint();
	    			return null;
	    		}
	    	// Next fields: an ignored string, the palette size, an ignored boolean and int, then
	    	// the palette colours as ints.
	    	dis.readUTF();
	    	int pal_count=dis.readInt();
	    	dis.readBoolean();
	    	dis.readInt();
	    	//パレット
	    	int pallet_[] = new int[pal_count];
	    	for(int i=0;i<pal_count;i++){
	             pallet_[i]=dis.readInt();
	    	}
	    	int prev_data,now_data;
	    	int data_count=0;
	    	int repeat_count=0;

	    	// Width, height and data length in bytes follow; the pixel buffer holds width*height
	    	// colours.
	    	int width  =dis.readInt();
	    	int height =dis.readInt();
	    	int data_len=dis.readInt();
	    	int imgBuff[] = new int[width*height];

	    	data_count=0;

	    	// Bytes are read signed, so adding 128 maps -128..127 to index 0..255; the first byte
	    	// sets the starting colour.
	    	prev_data=128+dis.readByte();
	        imgBuff[data_count]=pallet_[prev_data];
	      	data_count++;
	    	data_len=data_len-1;
	      	int n;
	      	// With data_len now one less, the loop runs data_len times, one per remaining byte; a
	      	// run code uses two bytes and bumps n.
	      	int roop=data_len-1;

		//0なら次のバイト分だけ前の色を繰り返す、それ以外は前の色との差分
		for(n=0;n<=roop;n++){
			    // Code 0 repeats the previous colour for the count in the next byte, so codes 0
			    // then 5 add five pixels; any other code is added to the previous index modulo
			    // 256, so 250 after 10 gives 4.
			    now_data=128+dis.readByte();
				if(now_data==0){
				repeat_count=128+dis.readByte();
				for(int m=0;m<repeat_count;m++){
					imgBuff[data_count+m]=pallet_[prev_data];
					}
					data_count=data_count+repeat_count;
					n+=1;
				}
				else{
					now_data+=prev_data;
					if(now_data>255) now_data=now_data-256;
					prev_data=now_data;
					imgBuff[data_count]=pallet_[now_data];
					data_count++;
				}
			}
		// Palette colours become an image through MemoryImageSource, with scanline length equal to
		// the width.
		return createImage(new MemoryImageSource(width,height,imgBuff,0,width));
	    	}
		}catch(Exception e){
			// Any read failure, including a missing file, reports the name and returns null.
			ErrorMes=imgName+":Tsubame99画像の読みこみに失敗";
			repaint();
			return null;
		}
}

	private boolean jumpHTML(String url){
		// Stops the loop before leaving the page.
		bg1.dispose();
		thread=null;
		if( url==null ){
			ErrorMes="移動先URLの指定がありません";
			repaint();
			return false;
		}

		try {
            	// Target is resolved against the page's URL and opened in the same frame; a
            	// malformed URL is an IOException and is shown as an error.
            	getAppletContext().showDocument(new URL(getDocumentBase(),url) , "_self");
		} catch (IOException e) {
			ErrorMes="URLへの移動に失敗しました";
			repaint();
		return false;
		};
		return true;
	}

	private void CreateImage(Image baseImage,boolean isBlockBase1, boolean isPrecise){
		// Holds the block image's ARGB pixels for the whole 480 by 560 screen.
		int t_a[]=new int[WIDTH*HEIGHT];
		boolean t_f; //ブロックがあるか否か
		int px,py;

		// ブロック画像のピクセルを読み込む
		PixelGrabber grb=new PixelGrabber(baseImage,0,0,
		                 WIDTH,HEIGHT,t_a,0,WIDTH);
		try{
			grb.grabPixels();
		} catch(InterruptedException e){
			System.err.println("interrupted waiting for pixels!");
			System.exit(0);
		}

		// 16ドット単位でブロックの有無を判定
		if(isBlockBase1){
			for(px=0;px<30;px++){
				for(py=0;py<35;py++){
					// Each 16-pixel cell at (px*16, py*16) is tested and counted in the chosen
					// template.
					t_f=isPrecise ? haveColorGen(t_a,px*16,py*16) : haveColor(t_a,px*16,py*16);
					blockFieldBase1[px][py]=t_f;
					if(t_f) allBlockCount1++;
				}
				// Progress shows columns done out of 30 on the loading screen.
				loading2="Block1 Making ..."+(px+1)+"/30";
				repaint();
			}
			// A picture with no blocks sets an error, and paint then stops the loop.
			if(allBlockCount1<1) {
				ErrorMes="画像のブロック化に失敗しました";
				repaint();
			}
		}else{
			for(px=0;px<30;px++){
				for(py=0;py<35;py++){
					t_f=isPrecise ? haveColorGen(t_a,px*16,py*16) : haveColor(t_a,px*16,py*16);
					blockFieldBase2[px][py]=t_f;
					if(t_f) allBlockCount2++;
				}
				loading3="Block2 Making ..."+(px+1)+"/30";
				repaint();
			}
			if(allBlockCount2<1){
				ErrorMes="画像のブロック化に失敗しました";
				repaint();
			}
		}
		System.gc();
	}
	
	//不透明なピクセルが4個より多ければブロックとする
	private boolean haveColor(int a[],int xx,int yy){
	int color_count;
	int px,py;
	boolean t_f;
	int v;
	
		t_f=false;
		color_count=0;
		//0,0 Y*480+X
		xx=xx+yy*WIDTH;
		// Start offset is x+y*480; each pixel of the cell is a[start+row*480+col].
		for(px=0;px<16;px++){
			for(py=0;py<16;py++){
				v=a[xx+py*WIDTH+px];
				// ARGB pixels with alpha 128 or more have the top bit set and read as negative
				// ints, so v<0 counts them.
				if(v<0){
					color_count++;
				}
			}
		}
		// A cell with exactly 4 such pixels stays empty.
		if(color_count>4) t_f=true;
		else t_f=false;
		
		return t_f;
	}

	//----------------------------------------
	//不透明なピクセルが1つでもあればブロックとする
	//----------------------------------------
	private boolean haveColorGen(int a[],int xx,int yy){
	int px,py;
	boolean t_f;
	int v;

		t_f=false;
		//0,0 Y*480+X
		xx=xx+yy*WIDTH;
		for(px=0;px<16;px++){
			for(py=0;py<16;py++){
				v=a[xx+py*WIDTH+px];
				if(v<0){
		   			// break leaves only the row loop; later columns are still scanned, but t_f
		   			// stays true.
		   			t_f=true;
					break;
				}
			}
		}
		return t_f;
	}


	/* キーだうん */
	public boolean keyDown(Event evt, int key) {
		// Key 45 is the '-' character; each press cuts the tick delay by 1 ms, stopping at 7,
		// which speeds the ball up.
		if( key==45 ){ //- をおした場合
			if(WAIT<8) return true;
			WAIT--;
			System.out.println("-  DOWN WAIT - WAIT="+WAIT);
			return true;
		}
    	return true;
	}
}
