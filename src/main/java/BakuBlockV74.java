/*
 * Runs a block-breaking game as an applet. Opaque areas of one or two block images become a 30 by
 * 35 grid of 16-pixel cells, and a background thread moves a ball that clears cells, bounces off
 * walls and a mouse-driven bar, and moves the game through its states. An off-screen page twice
 * the screen width keeps the visible scene in its left half and the scene without stage-1 blocks
 * in its right half, so clearing a cell copies that 16x16 square from right to left. init reads
 * the page parameters and queues the images, start launches the thread, run waits for the images
 * and builds the grid, and mouse clicks move the game from one state to the next.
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

public class
BakuBlockV74 extends Applet
	implements Runnable  {


	  //サイズ関連
	          static final int WIDTH  = 480;
	          /**
	           * The visible area is WIDTH by HEIGHT; the off-screen page is 960 wide, exactly two
	           * of these side by side.
	           */
	          static final int HEIGHT = 560;

                  //ブロックフィールド
	        boolean blockField[][];
		/**
		 * Blocks left in the current stage. It is copied from allBlockCount1 or allBlockCount2 on
		 * each stage reset, BollMove lowers it by one per cleared cell, and run compares it with
		 * okBlockCount1 or okBlockCount2.
		 */
		int nowBlockCount;
		        //基本状態保存
                boolean blockFieldBase1[][];
		/**
		 * Stage-2 template, filled by CreateImage only when ext_mode is on; ResetBlockField2
		 * copies it into blockField.
		 */
		boolean blockFieldBase2[][];
		/**
		 * Number of set cells in blockFieldBase1. CreateImage adds to it, so initBlockField zeroes
		 * it first.
		 */
		int allBlockCount1;
		int allBlockCount2;

		//フラグ
		   boolean isInit;

	        //設定値
                int lifeCount;
                /**
                 * Life count after the cap of 20, restored by ResetBlockField1 so a new game after
                 * GAMEOVER starts with the full count.
                 */
                int lifeCountBase;
	 	/**
	 	 * Pass-through mode: when true, BollMove clears a block without reversing the ball. It is
	 	 * set only by a bar hit strictly within 3 pixels of the bar centre, and cleared at the bar
	 	 * line on every hit or miss. BollPaint draws bollCG2 instead of bollCG1 while it is on.
	 	 */
	 	boolean isBeem;
	 	/**
	 	 * Set from kantuu1. Only the exact value "off" turns pass-through off for stage 1.
	 	 */
	 	boolean isBeemUse1;
	 	boolean isBeemUse2;

		/**
		 * Frames left to show barCG2 after a bar hit. BollMove sets it to 7 and BollPaint lowers
		 * it by one per draw.
		 */
		int barBangCount;
                    /**
                     * A stage is won once nowBlockCount falls to this value or below. The default
                     * of 0 means every block must go.
                     */
                    int okBlockCount1;
                    int okBlockCount2;
	 	/**
	 	 * Page opened on a click in GAMEWIN; it is resolved against the document base in jumpHTML.
	 	 */
	 	String nextURL;

		/**
		 * When on, clearing stage 1 leads to a second stage built from fukuCG2 instead of ending
		 * the game.
		 */
		boolean isExtMode = false;


	        //デバグ関連
	        boolean isDebug = false;

		//画面変数
                int     boll_x, boll_y;
		int   boll_vx, boll_vy;
		int	bar_x;
                int     mouse_x;
	 	int	boll_x_old,  boll_y_old;
		int	bar_x_old;


	 	/**
	 	 * Milliseconds run sleeps per loop. Each START-to-GAME click copies WAIT1 or WAIT2 into
	 	 * it, and each '-' key press lowers it by one until it is below 8.
	 	 */
	 	int WAIT = 20;
		/**
		 * Defaults to 23 when the wait parameter is absent; WAIT2 falls back to this value.
		 */
		int	WAIT1;
		int	WAIT2;

	 	//イメージ
	 	Graphics bg1;
		/**
		 * Off-screen page, 960x560. The left half is what paint shows; the right half holds the
		 * background without stage-1 blocks.
		 */
		Image    backimg1;
		Image    bollCG1;
		Image    bollCG2;
		Image    barCG1;
		Image    barCG2;
                /**
                 * Drawn over the whole screen while in TITLE.
                 */
                Image    titleCG;
                /**
                 * Background image, drawn in both halves of the off-screen page for each stage.
                 */
                Image    haikeiCG;
                /**
                 * Optional overlay drawn over the background in stage 2 only; null when cg2 is
                 * absent.
                 */
                Image    haikeiCG2;
                /**
                 * Win screen image; paint falls back to haikeiCG when this is null.
                 */
                Image    bonusCG;
                /**
                 * Image whose opaque pixels decide stage 1's block cells; fukuCG2 does the same
                 * for stage 2.
                 */
                Image    fukuCG1;
                Image    fukuCG2;

        	//サウンド関連
        	boolean   isSound;
        	/**
        	 * When non-null, paint shows only this text on a red screen and clears thread so the
        	 * loop ends.
        	 */
        	String      ErrorMes;
        	/**
        	 * Tracker IDs: 0 background, 1 sprites and title, 2 bonus, 3 blocks. Images read by
        	 * getBakuretuImage are decoded at once and never added.
        	 */
        	MediaTracker mt;
        	AudioClip  sound1;
        	AudioClip  sound2;
        	AudioClip  sound3;

	 	//Loading
	 	String loading1 = "";
	 	String loading2 = "";
	 	String loading3 = "";
	        String copyright = "";

	        /**
	         * Grid cell under the ball's next position, recomputed by each BollMove step.
	         */
	        int    xx, yy;

     	//Thread
     	Thread thread;


	//Main Flag
        static final int LOADING = 0;
        /**
         * LOADING lasts until run has built the grid. START shows the ball riding on the bar, GAME
         * moves it, and MISS waits for a click; suffix 1 or 2 is the stage.
         */
        static final int TITLE   = 1;
        static final int START1  = 2;
        static final int GAME1   = 3;
        static final int MISS1   = 4;
        static final int START2  = 5;
        static final int GAME2   = 6;
        static final int MISS2   = 7;
        static final int GAMEWIN = 8;
        static final int GAMEOVER = 9;

        /**
         * Written by mouseDown, run and BollMove, and read by paint and BollPaint to choose what
         * to draw.
         */
        int mainFlag = LOADING;



        //●●●●●●●●●●●●●●●●●● 初期化
  public void init() {
                System.out.println(" ------------------------------------------ ");
                System.out.println("   PixelForge Block Applet V7.7F2          ");
                System.out.println("                   (c) PixelForge 1999-2002");
                System.out.println(" ------------------------------------------ ");

                //MediaTracker
                mt = new MediaTracker( this );

                //ブロックフィールドの確保
                blockField              = new boolean[31][37];
                blockFieldBase1         = new boolean[31][37];
                blockFieldBase2         = new boolean[31][37];

		//基本ブロック
		ErrorMes		= null;
		isBeem          = false;
                barBangCount    = 0;

                //裏ページの準備
			this.backimg1 = this.createImage( 960,HEIGHT );
			this.bg1      = this.backimg1.getGraphics();

		//スピード設定
		String cmess  = getParameter( "wait" );
        // Parsed with Integer.parseInt, so a non-numeric value throws NumberFormatException out of
        // init.
        if ( cmess != null ){
        	WAIT1 = Integer.parseInt(cmess);
        } else {
        	WAIT1 = 23;
        }
		cmess  = getParameter( "wait2" );
        if ( cmess != null ){
        	WAIT2 = Integer.parseInt(cmess);
        } else {
        	WAIT2 = WAIT1;
        }

        //Copyright取得
        cmess  = getParameter( "copyright" );
        if ( cmess != null ) { copyright = cmess; } 


        //タイトルCG
        cmess  = getParameter( "title_is_k99" );
        // With "on", the five sprites come from the decoder in getBakuretuImage and are not
        // tracked. Otherwise the GIFs are fetched from the code base and registered under tracker
        // ID 1.
        if ( cmess != null && cmess.equals("on") ){
                this.barCG1 = getBakuretuImage("bar1.k99");
                this.barCG2 = getBakuretuImage("bar2.k99");
                this.bollCG1 = getBakuretuImage("boll1.k99");
                this.bollCG2 = getBakuretuImage("boll2.k99");
                this.titleCG = getBakuretuImage("title.k99");
        } else {
                this.barCG1 = getImage(getCodeBase(), "bar1.gif" );
                mt.addImage ( barCG1,  1 );
                this.barCG2 = getImage(getCodeBase(), "bar2.gif" );
                mt.addImage ( barCG2,  1 );
                this.bollCG1 = getImage(getCodeBase(), "boll1.gif" );
                mt.addImage ( bollCG1, 1 );
                this.bollCG2 = getImage(getCodeBase(), "boll2.gif" );
                mt.addImage ( bollCG2, 1 );
                this.titleCG = getImage(getCodeBase(), "title.gif" );
                mt.addImage ( titleCG, 1 );
        }

		//CG関連
		cmess  = getParameter( "cg" );
                // The extension is everything after the first dot: "pic.k99" gives "k99" and uses
                // the decoder, while "a.b.k99" gives "b.k99" and goes to getImage. A name with no
                // dot makes indexOf return -1, so the whole name is tested.
                String mess = cmess.substring(cmess.indexOf('.')+1);
                if ( mess.equals("k99") || mess.equals("K99") ){
                   this.haikeiCG = getBakuretuImage(cmess);
                 } else {
                   this.haikeiCG = getImage(getCodeBase(), cmess );
                    mt.addImage ( haikeiCG, 0 );
                }
                //CG2も登録！！
                cmess  = getParameter( "cg2" );
                // cg2 is optional; when absent haikeiCG2 stays null and ResetBlockField2 skips the
                // overlay.
                if ( cmess != null ){
                        mess = cmess.substring(cmess.indexOf('.')+1);
                        if ( mess.equals("k99") || mess.equals("K99") ){
                           this.haikeiCG2 = getBakuretuImage(cmess);
                         } else {
                           this.haikeiCG2 = getImage(getCodeBase(), cmess );
                           mt.addImage ( haikeiCG2, 0 );
                        }
                } else {
                        haikeiCG2 = null;
                }
                //BONUSCG登録
                       cmess  = getParameter( "bonus" );
                       // bonus is optional and uses tracker ID 2, which has its own error message
                       // in paint.
                       if ( cmess != null ){
                        mess = cmess.substring(cmess.indexOf('.')+1);
                        if ( mess.equals("k99") || mess.equals("K99") ){
                           this.bonusCG = getBakuretuImage(cmess);
                         } else {
                           this.bonusCG = getImage(getCodeBase(), cmess );
                           mt.addImage ( bonusCG, 2 );
                        }
                } else {
                        bonusCG = null;
                }

                //ブロックの登録
                cmess  = getParameter( "fuku1" );
                // Stage-1 block image, with the same extension test; GIF and other images go under
                // tracker ID 3.
                mess = cmess.substring(cmess.indexOf('.')+1);
                if ( mess.equals("k99") || mess.equals("K99") ){
                   this.fukuCG1 = getBakuretuImage(cmess);
                 } else {
                   this.fukuCG1 = getImage(getCodeBase(), cmess );
                   mt.addImage ( fukuCG1,  3 );
                }

                        //OK値
                cmess  = getParameter( "ok1" );
                // Missing ok1 gives 0, so every stage-1 block must be cleared.
                if ( cmess != null ){
                     okBlockCount1 = Integer.parseInt( cmess );
                } else {
                     okBlockCount1 = 0;
                }

                        //貫通モード
                cmess = getParameter( "kantuu1" );
                // Any value other than "off", and a missing parameter, leave pass-through on.
                if ( cmess != null && cmess.equals("off") ){
                   isBeemUse1 = false;
                } else {
                   isBeemUse1 = true;
                }

				//life数
                cmess  = getParameter( "life" );
                // Defaults to 8 lives. Values above 20 are cut to 20, and lower or negative values
                // are kept as given.
                if ( cmess != null ){
                     lifeCount     = Integer.parseInt( cmess );
                } else {
                     lifeCount     = 8;
                }
                if ( lifeCount > 20 ){ lifeCount     = 20; }
                    lifeCountBase = lifeCount;

                //次へHTML
                cmess  = getParameter( "next" );
                if ( cmess != null ){
                     nextURL = cmess;
                } else {
                     nextURL = null;
                }

                //サウンド
                cmess  = getParameter( "sound" );
                // Sound is on only for the exact value "on".
                if ( cmess != null && cmess.equals("on") ){
                     isSound = true;
                } else {
                     isSound = false;
                }

        // sound1 plays on a block hit, sound2 on a wall or bar bounce, and sound3 on a miss.
        if ( isSound ){
                sound1 = getAudioClip(getCodeBase(), "sound1.au" );
                sound2 = getAudioClip(getCodeBase(), "sound2.au" );
                sound3 = getAudioClip(getCodeBase(), "sound3.au" );

                System.out.println( "-SoundMode-" );
        }


		//デバグモード
		this.isDebug = false;
		cmess  = getParameter( "debug_mode" );
		// Debug mode makes the ball bounce at the bar line even when the bar misses, so lives are
		// never lost.
		if ( cmess != null && cmess.equals("on") ){
			this.isDebug = true;
		}

                //拡張モード
                cmess  = getParameter( "ext_mode" );
                if ( cmess != null && cmess.equals("on") ){
                      isExtMode = true;
                } else {
                      isExtMode = false;
                }
                // Stage-2 parameters are read only in extension mode, with the same defaults and
                // rules as stage 1.
                if ( isExtMode ){
                        //ブロックの登録
                        cmess  = getParameter( "fuku2" );
                        mess = cmess.substring(cmess.indexOf('.')+1);
                        if ( mess.equals("k99") || mess.equals("K99") ){
                           this.fukuCG2 = getBakuretuImage(cmess);
                         } else {
                           this.fukuCG2 = getImage(getCodeBase(), cmess );
                           mt.addImage ( fukuCG2,  3 );
                        }

                        //OK値
                        cmess  = getParameter( "ok2" );
			if ( cmess != null ){
		             okBlockCount2 = Integer.parseInt( cmess );
			} else {
			     okBlockCount2 = 0;
			}

                               //貫通モード
                        cmess = getParameter( "kantuu2" );
                        if ( cmess != null && cmess.equals("off") ){
                           isBeemUse2 = false;
                        } else {
                           isBeemUse2 = true;
                        }

                }
 }

       //●●●●●●●●●●●●●●● マウス関連
   public boolean mouseDown(Event evt, int x, int y) {	//●●●●●●●●●●●
	          if ( mainFlag == TITLE ){ //Title→START1
	          	 mainFlag = START1;

	          	 repaint();
	          	 return true;
	          } else if ( mainFlag == START1 ){ //START1→GAME1
          		mainFlag = GAME1;
          		this.WAIT = WAIT1;

	          	repaint();
	          	return true;
          } else if ( mainFlag == START2 ){ //START2→GAME2
          		this.WAIT   = WAIT2;
          		mainFlag = GAME2;

	          	repaint();
          		return true;
          } else if ( mainFlag == MISS1 ){ //MISS1→START1
	          	mainFlag = START1;
	          	// The ball restarts at x 100, y 535, just above the bar line, with velocity (7,
	          	// -7), so it heads up and to the right; the bar is centred on x 100.
	          	this.boll_x = 100;
	          	this.boll_y = 535;
	          	this.boll_x_old = 100;
	          	this.boll_y_old = 535;
	          	this.boll_vx = 7;
	          	this.boll_vy = -7;
	          	this.bar_x = 100;
	          	this.bar_x_old = 100;
	          	repaint();
          	return true;
          } else if ( mainFlag == MISS2 ){ //MISS2→START2
                   mainFlag = START2;
                   this.boll_x = 100;
                   this.boll_y = 535;
                   this.boll_x_old = 100;
                   this.boll_y_old = 535;
                   this.boll_vx = 7;
                   this.boll_vy = -7;
                   this.bar_x = 100;
                   this.bar_x_old = 100;
                   repaint();
          	return true;
          } else if ( mainFlag == GAMEOVER ) { //GAMEOVER→最初
	          	mainFlag = TITLE;
	          	// ResetBlockField1 restores lives and the stage-1 field, so a game lost in stage 2
	          	// restarts at stage 1; it also repaints.
	          	ResetBlockField1();
		        return true;
	  	  } else if ( mainFlag == GAMEWIN ){
         		// jumpHTML disposes bg1 and clears thread before it navigates.
         		if ( nextURL != null ) jumpHTML(nextURL);
	         	return true;
                 }
	return true;					//●●●●●●●●
   }						//●●●●●●●●


  /**
   * The bar follows the mouse only in START and GAME states. BollPaint copies mouse_x into bar_x
   * on its next draw.
   */
  public boolean mouseMove(Event evt, int x, int y) {	//●●●●●●●●
	  if ( mainFlag ==START1 || mainFlag == START2
                  || mainFlag == GAME1 || mainFlag == GAME2) this.mouse_x = x;
          return true;
   }


  //ブロックフィールドの初期配置（最初１回だけブロック作る） //●●●● initBlockField
  private void initBlockField(){
	        // Called once from run. The counters are zeroed because CreateImage adds to them, and
	        // any exception from building the templates becomes an ErrorMes screen.
	        int i, j;

		//変数初期化
		nowBlockCount = 0;
		allBlockCount1 = 0;
                allBlockCount2 = 0;

		//ブロック初期化
		for (i = 0 ; i < 30; ++i)
			for (j = 0 ; j < 35; ++j) this.blockField[i][j] = false;

		//ブロックのセット
		try {
			LoadFukuBlock();
		} catch ( Exception e ){
			ErrorMes = "ブロックデータ読み込みエラー";
			repaint();
		}

	}

        //ブロックフィールドの初期配置のリセット（再トライ） //●●●● ResetlockField
  private void  ResetBlockField1(){
                // Starts stage 1 from its template: ball and bar reset, speed, lives and block
                // count restored, then the off-screen page redrawn to match blockField.
                int i, j;

                //変数初期化
                this.boll_x = 100;
        	this.boll_y = 535;
         	this.boll_x_old = 100;
         	this.boll_y_old = 535;
          	this.boll_vx = 7;
          	this.boll_vy = -7;
          	this.bar_x = 100;
          	this.bar_x_old = 100;
          	this.isBeem = false;
		WAIT = WAIT1;
		lifeCount = lifeCountBase;
		// Remaining blocks start from the template's full count.
		nowBlockCount = allBlockCount1;

                //ブロック初期化
                for (i = 0 ; i < 30; ++i)
                        for (j = 0 ; j < 37; ++j) this.blockField[i][j] = blockFieldBase1[i][j];

                //背景の作り直し
                bg1.setColor( Color.gray );
                // Gray fill over the full 960 width, so areas the images leave transparent don't
                // keep pixels from an earlier stage.
                bg1.fillRect( 0, 0, 960, HEIGHT );
	        //背景の画像貼り付け
		bg1.drawImage( haikeiCG, 0, 0, this );
                if ( isExtMode ) bg1.drawImage( fukuCG2, 0, 0, this );  //福ブロックもペタンコ
			bg1.drawImage( fukuCG1, 0, 0, this );
		bg1.drawImage( haikeiCG, WIDTH, 0, this );
                if ( isExtMode ) bg1.drawImage( fukuCG2, WIDTH, 0, this );  //福ブロックもペタンコ

                //ブロックの削り取り
                for (i = 0 ; i < 30; ++i)
                        for (j = 0 ; j < 35; ++j)
				if ( this.blockField[i][j] == false) {
                   			// Each empty cell gets its 16x16 square from the right half. For
                   			// example, cell (2, 3) copies from x 512, y 48 to x 32, y 48, since dx
                   			// is -WIDTH.
                   			bg1.copyArea( i * 16 + WIDTH , j*16, 16, 16, -WIDTH, 0 );
				}

                repaint();
        }
          /**
           * Starts stage 2 like ResetBlockField1 but keeps lifeCount. The left half shows
           * background, optional overlay and stage-2 blocks; the right half shows background and
           * overlay only.
           */
          private void  ResetBlockField2(){
                int i, j;

                //変数初期化
                this.boll_x = 100;
                this.boll_y = 535;
                this.boll_x_old = 100;
                this.boll_y_old = 535;
                this.boll_vx = 7;
                this.boll_vy = -7;
                this.bar_x = 100;
                this.bar_x_old = 100;
                this.isBeem = false;
				WAIT = WAIT2;
          	nowBlockCount = allBlockCount2;

                //ブロック初期化
                for (i = 0 ; i < 30; ++i)
                        for (j = 0 ; j < 37; ++j) this.blockField[i][j] = blockFieldBase2[i][j];

                //背景の作り直し
                bg1.setColor( Color.gray );
                bg1.fillRect( 0, 0, 960, HEIGHT );
                //背景の画像貼り付け
                bg1.drawImage( haikeiCG, 0, 0, this );
                if ( this.haikeiCG2 != null ) bg1.drawImage( this.haikeiCG2, 0, 0, this );
                  bg1.drawImage( fukuCG2, 0, 0, this );
                bg1.drawImage( haikeiCG, WIDTH, 0, this );
                if ( this.haikeiCG2 != null ) bg1.drawImage( this.haikeiCG2, WIDTH, 0, this );

                //ブロックの削り取り
                for (i = 0 ; i < 30; ++i)
                        for (j = 0 ; j < 35; ++j)
                                if ( this.blockField[i][j] == false) {
                                        bg1.copyArea( i * 16 + WIDTH , j*16, 16, 16, -WIDTH, 0 );
                                }

                repaint();
        }

  //●●●●●●●●●●●●●●●●●●●●●●●●● 画面表示
  public void paint( Graphics g ){ //●●●●●●●●●●●●●●●●●●●●●●●　paint

		// Each tracker ID has its own message: 0 background, 1 bar, ball and title, 2 bonus, 3 block
		// images.
		if (mt.isErrorID(0)) {
			// A failed tracker ID draws a red screen and clears thread, which makes run's loop
			// condition false so the thread exits.
			g.setColor( Color.red ); g.fillRect( 0, 0, WIDTH, HEIGHT );
			g.setFont( new Font("Dialog", Font.ITALIC, 16 ) );
			g.setColor( Color.yellow );
			g.drawString( "背景CG読み込みエラー" , 100, 60 );
                     thread = null;
                     return;
                } else if (mt.isErrorID(1)) {
                        g.setColor( Color.red ); g.fillRect( 0, 0, WIDTH, HEIGHT );
                        g.setFont( new Font("Dialog", Font.ITALIC, 16 ) );
                        g.setColor( Color.yellow );
                        g.drawString( "ボール・タイトルCG読み込みエラー" , 100, 60 );
                     thread = null;
                     return;
                } else if (mt.isErrorID(2)) {
                        g.setColor( Color.red ); g.fillRect( 0, 0, WIDTH, HEIGHT );
                        g.setFont( new Font("Dialog", Font.ITALIC, 16 ) );
                        g.setColor( Color.yellow );
                        g.drawString( "ボーナスCG読み込みエラー" , 100, 60 );
                     thread = null;
                     return;
                } else if (mt.isErrorID(3)) {
                        g.setColor( Color.red ); g.fillRect( 0, 0, WIDTH, HEIGHT );
                        g.setFont( new Font("Dialog", Font.ITALIC, 16 ) );
                        g.setColor( Color.yellow );
                        g.drawString( "ブロック(服)CG読み込みエラー" , 100, 60 );
                     thread = null;
                     return;
                } else if ( ErrorMes != null ) {
       		  // The ErrorMes screen also disposes the off-screen graphics.
       		  g.setColor( Color.red ); g.fillRect( 0, 0, WIDTH, HEIGHT );
		  g.setColor( Color.yellow );
		  g.drawString( ErrorMes , 100, 60 );
		  bg1.dispose();
		  thread = null;
		  return;
               } else if ( mainFlag == LOADING ) {
                  // Loading screen, shown until run sets TITLE; it prints the three progress
                  // lines.
                  g.setColor( Color.black );     g.fillRect(  0, 0, WIDTH, HEIGHT );
		  g.setColor( Color.red );
                  g.setFont( new Font("Dialog", Font.ITALIC, 16 ) );
                  g.drawString( "Now Loading ...", 190, 250 );
		  g.setColor( Color.cyan );
                  g.setFont( new Font("Dialog", Font.ITALIC, 14 ) );
                  g.drawString( " PixelForge Block Extension Applet V7.7F (c)PixelForge 2002 (FreeSoft)", 2, 20 );
		  g.setColor( Color.white );
		  g.setFont( new Font("Dialog", Font.BOLD, 18 ) );
                  g.drawString( copyright, 10, 50 );
                  g.setColor( Color.lightGray );
                  g.setFont( new Font("Dialog", Font.ITALIC, 14 ) );
                  g.drawString( loading1 , 170, 270 );
                  g.drawString( loading2 , 170, 290 );
                  g.drawString( loading3 , 170, 310 );
                } else {
                    // In normal play the screen gets only the left 480x560 half of the off-screen
                    // page.
                    g.drawImage( backimg1, 0, 0, WIDTH, HEIGHT, 0,  0, WIDTH, HEIGHT,  this );
               }
              //TITLE確定
            if (mainFlag == TITLE){ //TITLE確定
		         // The title image covers the scene drawn just above it.
		         g.drawImage( titleCG, 0, 0, WIDTH, HEIGHT, 0,  0, WIDTH, HEIGHT,  this );
	    }
              //MISS1&MISS2表示
          if (mainFlag == MISS1 || mainFlag == MISS2){ //MISS1&MISS2表示
               // Each message is drawn twice: a black copy one pixel down and right, then the
               // coloured copy, for a shadow.
               g.setFont( new Font("Dialog", Font.BOLD, 25 ) );
                   g.setColor( Color.black );
                      g.drawString( "MISS!" , 216, 231 );
                   g.setColor( Color.red );
                  g.drawString( "MISS!" , 215, 230 );
           }
	   //GAME OVER
	   if (mainFlag == GAMEOVER){ //GAME OVER
		            g.setFont( new Font("Dialog", Font.BOLD, 30 ) );
			g.setColor( Color.black );
			   g.drawString( "- GAME OVER -" , 142, 231 );
			g.setColor( Color.red );
		    g.drawString( "- GAME OVER -" , 140, 230 );
	    }
	     //GAME WIN
	     if (mainFlag == GAMEWIN){ //GAME WIN
	            // The win screen shows bonusCG when given, otherwise the plain background, with
	            // text at the bottom.
	            if ( this.bonusCG != null ){
                               g.drawImage( bonusCG, 0, 0, this );
                           } else {
                        g.drawImage( haikeiCG, 0, 0, this );
                          }
                           g.setFont( new Font("Dialog", Font.BOLD, 30 ) );
                           // The text tells whether a click will open another page.
                           if (nextURL != null){
			        g.setColor( Color.black );
			          g.drawString( "- Go Next Page ! -" , 132, 511 );
			        g.setColor( Color.yellow );
			    g.drawString( "- Go Next Page ! -" , 130, 511 );
			 } else {
			       g.setColor( Color.black );
			           g.drawString( "- YOU WIN -" , 162, 511 );
			       g.setColor( Color.yellow );
			    g.drawString( "- YOU WIN -" , 160, 511 );
			 }
	    }
          //●●
   }

      /**
       * Skips the default clear in update; paint covers the area itself, so clearing first would
       * only flicker.
       */
      public void update( Graphics g ){ paint(g); }

        //●●●●●● start()						&&&
        public void start()
        {
	         // stop() disposed the back-page graphics, so the restarted loop needs a new one.
	         bg1 = backimg1.getGraphics();
	         // A new Thread is made when the field is null, as stop leaves it. run then reloads
	         // the blocks and returns to TITLE.
	         if( thread == null) thread = new Thread(this);
	         thread.start();
        }

        //●●●●●● stop()						&&&
        public void stop()
        {
	         //裏ページ破棄
	         bg1.dispose();
	         // Clearing the field ends run's loop at its next check.
	         thread = null;
        }

        //●●●●●● run()						&&&
       public void run()
       {
                    // Waits for the tracked images, builds the block templates, shows stage 1 and
                    // the title, then loops until thread no longer names this thread.
                    int ct;
         
                    loading1 = "Image Loading...";
                 
       		    repaint();

                    try {
         	         // Waits on tracker IDs 0 to 3 in turn. An interrupt sets ErrorMes and ends
         	         // the thread before any block is built.
         	         for (ct=0;ct<4;ct++) mt.waitForID( ct );
         	         repaint();
         	    } catch ( InterruptedException e ) {
           		           ErrorMes = "Image Wait Error!";
            	                   repaint();
            	                   System.out.println("Image Wait Error!");
         	         return;
                             }
            loading1 = "Image Loading...Done";

	         //初期ブロック作成
	         initBlockField();
	         // Must follow initBlockField, because it copies blockFieldBase1 and allBlockCount1.
	         ResetBlockField1();

	         mainFlag = TITLE;
		     repaint();

            // Lower priority leaves the event thread free to handle mouse input between frames.
            Thread.currentThread().setPriority( Thread.MIN_PRIORITY );
          //Threadループ
         while ( Thread.currentThread() == thread) {
	     //遅延
             try{ Thread.sleep(WAIT);	}          //Threadを眠らせる
             catch ( InterruptedException e ){
		  	 ErrorMes = "タイマーエラー";
			 repaint();
             }


	     if ( mainFlag == TITLE ) {
		//何もしない
	     } else if ( mainFlag == START1 || mainFlag == START2 ){
			//ボールXは、マウスに隷属
			this.boll_x = this.bar_x;
			// Before launch, the ball's x follows the bar and the ball is only redrawn.
			BollPaint();
	     } else if ( mainFlag == GAME1 || mainFlag == GAME2 ){
		         //ボール移動＆反射表示系（X）
		         if ( BollMove() == false) continue;

	        	 // Reached only when BollMove found a free path or cleared a block in pass-through
	        	 // mode. Then the ball moves by its velocity, for example from (100, 535) with (7,
	        	 // -7) to (107, 528). A bounce or miss skips the move and the drawing for that
	        	 // tick.
	        	 this.boll_x += this.boll_vx;
	         	 this.boll_y += this.boll_vy;
		         // Stage 1 ends once few enough blocks remain. In extension mode it moves to
		         // START2 with the stage-2 field; otherwise GAMEWIN clears thread, which ends the
		         // loop.
		         if ( mainFlag == GAME1 && this.nowBlockCount <= okBlockCount1 ){
		               if ( this.isExtMode ){
                                   this.mainFlag = START2;
                                   this.ResetBlockField2();
                               } else {
                                   mainFlag = GAMEWIN;
                                   thread   = null;
                               }
		              repaint();
		              continue;
		         } else if ( mainFlag == GAME2 && this.nowBlockCount <= okBlockCount2 ){
			        mainFlag = GAMEWIN;
	        		thread   = null;
		                    repaint();
		                    break;
		         }
           	         // Draws this tick's ball and bar from the off-screen page.
           	         BollPaint();
                }
	     if ( mainFlag == MISS1 ){ //MISS中は無視
	      } else if ( mainFlag == MISS2 ){
	      }


	}
             // Printed whenever the loop ends, whether by stop, win, an error screen or a page
             // jump.
             System.out.println("- Thread STOP -\n");
   }		//ここまでThread


//ボールの移動＆反射＆クリア系（BLOCK部分）
  protected boolean BollMove(){
	 // Tests the horizontal step, then the vertical step, then the bar line. Any bounce, miss or
	 // non-pass-through block hit returns false so run skips the move; true means move. With
	 // thread cleared it reports a free path.
	 if ( thread == null) return true;
	 Graphics g = this.getGraphics();
	 try {
	 // The column uses the next x and the row uses the current y. For example, x 100 with vx 7
	 // gives column 6, and y 535 gives row 33.
	 xx = ( boll_x + boll_vx ) / 16;
	yy = (boll_y ) / 16;

	      // A wall test on the next x reverses vx; the current x is then clamped to 0..WIDTH.
	      if ( boll_x + boll_vx > WIDTH || boll_x + boll_vx < 0){
		      //壁タッチの場合
		      boll_vx = -boll_vx;
		      if ( boll_x > WIDTH ) boll_x = WIDTH;
		      if ( boll_x < 0 )   boll_x = 0;
		      if (isSound) sound2.play();
		      return false;
	      } else if ( blockField[xx][yy] ) { //消す場合
	                 // The cell is restored from the right half of the off-screen page and that
	                 // 16x16 square is drawn straight to the screen.
	                 bg1.copyArea( xx * 16 + WIDTH , yy*16, 16, 16, -WIDTH, 0 );
	        g.drawImage( backimg1,
	        		   xx * 16 ,
	        		   yy*16,
	        		   xx * 16 + 16,
	        		   yy*16 + 16,
	                           xx * 16 ,
	        		   yy*16,
	        		   xx * 16 + 16,
	        		   yy*16 + 16, this );
	         blockField[xx][yy] = false;
	         nowBlockCount-- ;
	         if ( isSound ){
		         // Stopping first restarts the clip when hits come quickly.
		         sound1.stop();
		         sound1.play();
	         }
	         // In pass-through mode the ball keeps its direction after clearing a block.
	         if (isBeem) return true;
	         boll_vx = -boll_vx;
	          return false;
	      }

	     //Y座標
	    xx = (boll_x + boll_vx ) / 16;
	    yy = ( boll_y + boll_vy ) / 16;

	    //上壁の場合
	    if ( boll_y + boll_vy < 0 ){
	         boll_vy = -boll_vy;
		if ( boll_y < 0 ) boll_y = 0;
                    if (isSound) sound2.play();
		    return false;
	     }
	    if (blockField[xx][yy]) { //消す場合
		    bg1.copyArea( xx * 16 + WIDTH , yy*16, 16, 16, -WIDTH, 0 );
		    g.drawImage( backimg1,
			              xx * 16 ,
			                   yy*16,
			                   xx * 16 + 16,
			                   yy*16 + 16,
			                  xx * 16 ,
			                  yy*16,
			                 xx * 16 + 16,
			             yy*16 + 16, this );
		blockField[xx][yy] = false;
		nowBlockCount-- ;
		if ( isSound ){
			sound1.stop();
			sound1.play();
		}
		if (isBeem) return true;
		boll_vy = -boll_vy;
		return false ;
	   }

             //バーの間接的なチェック
	       if ( boll_y + boll_vy > 550 ) {	   //バー部分
		         isBeem = false;
		         // A hit needs the ball x strictly within 37 pixels of the bar centre; anything
		         // else is a miss.
		         if ( boll_x > bar_x - 37 && boll_x < bar_x + 37 ){
			         //バー接触の場合
			         if (   boll_x > bar_x - 37
			                 && boll_x < bar_x - 20 ){
				        // Left zone, between 37 and 20 pixels left of centre. vy is still positive
				        // here, before the flip. Moving right with vx 7, vy 7 gives vx 6, vy 8,
				        // then vy -8. Moving left with vx -7 gives vx -8, vy 6, then vy -6. vx
				        // stays within -9 to 1.
				        if ( boll_vx > 0 ){
					      if ( boll_vx > 1 ){
						    boll_vx--;
						    boll_vy++;
					      }
			         	 } else if ( boll_vx > -9 ){
				               boll_vx--;
				               boll_vy--;
			         	 }
			         }
			        // Right zone, the mirror case: vx 7, vy 7 gives vx 8, vy 6, then vy -6. Moving
			        // left with vx -7 gives vx -6, vy 8. vx stays within -1 to 9.
			        if ( boll_x > bar_x + 20 && boll_x < bar_x + 37 ){
				       if ( boll_vx > 0 ){
			                      if ( boll_vx < 9 ){
					            boll_vx++;
					            boll_vy--;
			                      }
 			                } else if ( boll_vx < -1 ){
			                      boll_vx++;
			                      boll_vy++;
		                         }
			         }
			         // A hit strictly within 3 pixels of centre turns on pass-through, unless that
			         // stage's kantuu parameter was "off".
			         if ( boll_x > bar_x - 3 && boll_x < bar_x + 3 ) isBeem = true;
				if (mainFlag == GAME1 && !isBeemUse1 ) isBeem = false;
                                    if (mainFlag == GAME2 && !isBeemUse2 ) isBeem = false;
			         boll_vy = -boll_vy;
			         if ( isSound ) sound2.play();
				 // barBangCount shows the hit bar sprite for the next seven draws.
				 barBangCount = 7;
		        	 return false;
		       } else if (isDebug) {
		                boll_vy = -boll_vy;
	                      	return false;
			} else {
                                // A miss switches to the MISS state of the current stage and costs
                                // one life.
                                if ( mainFlag == GAME1 ) mainFlag = MISS1;
				else                     mainFlag = MISS2;
				isBeem = false;
				lifeCount-- ;
				// GAMEOVER comes when the count reaches zero, or is below it from a life of 0 or less.
				if ( lifeCount <= 0 ) mainFlag = GAMEOVER;
                                    repaint();
            			if ( isSound ) sound3.play();
					   return false;
			}
	   }

	   // Nothing in the way: run advances the ball.
	   return true;
	 } finally { g.dispose(); }
   }

        //ボールの描画系
  private void BollPaint(){
	       // Draws straight to the screen, without a full repaint. It erases the old ball and bar
	       // by copying those areas from the off-screen page, then draws the sprites at their new
	       // places. Old positions are saved for the next call.
	       if ( thread == null) return;
		Graphics g = this.getGraphics();

	    // In START states, the remaining lives are drawn each tick over the scene.
	    if ( mainFlag == START1 || mainFlag == START2 ){ //GAME表示
		            g.setFont( new Font("Dialog", Font.BOLD, 25 ) );
			g.setColor( Color.black );
		          g.drawString( "LIFE " + lifeCount , 216, 231 );
			g.setColor( Color.cyan );
	               g.drawString( "LIFE " + lifeCount , 215, 230 );
		}

	       // Keeps the source rectangle from starting at a negative coordinate.
	       if ( boll_x_old < 5) boll_x_old = 5;
	       if ( boll_y_old < 5) boll_y_old = 5;
	       if ( boll_x_old - 5 < 0 ) boll_x_old = 5;
	       if ( boll_y_old - 5 < 0 ) boll_y_old = 5;
	       // Restores an 11x11 square, from 5 pixels left and up to 6 pixels right and down of the
	       // old ball centre.
	       g.drawImage( backimg1,
  		         		   boll_x_old - 5,
  		         		   boll_y_old - 5,
 			            		   boll_x_old + 6,
  			            	  boll_y_old + 6,
  		                       boll_x_old - 5,
 		                       boll_y_old  - 5,
 			                   boll_x_old + 6,
  			              boll_y_old + 6, this );

	        //バー座標の補正
		if ( bar_x_old - 30 < 0 ) bar_x_old = 30;
	     // Restores the old bar area, from 30 pixels left to 31 right of its centre, starting at y
	     // 550.
	     g.drawImage( backimg1,
  		     bar_x_old - 30, 550,
		              bar_x_old + 31, 631,
 		      bar_x_old - 30, 550,
 		   bar_x_old + 31, 631, this );
		// The ball sprite shows whether pass-through mode is on.
		if ( this.isBeem){
			g.drawImage( this.bollCG2, boll_x - 5, boll_y - 5, this );
		} else {
			g.drawImage( this.bollCG1, boll_x - 5, boll_y - 5, this );
		}
		//ボールの描画
	      bar_x_old = bar_x;
	      // The bar takes its new x from the mouse only here, after its old x is saved for the
	      // next erase.
	      bar_x = this.mouse_x;
		if ( this.barBangCount == 0 ) {
		    g.drawImage( this.barCG1, bar_x - 30, 550, this );
		} else{
		    g.drawImage( this.barCG2, bar_x - 30, 550, this );
		}

		// Counts the hit-sprite frames down to 0.
		if ( this.barBangCount != 0 ) this.barBangCount-- ;
		//バーの描画
			boll_x_old = boll_x;
			boll_y_old = boll_y;
			g.dispose();
   }


 // ☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆ 汎用ルーチン＆設定系
       protected void LoadFukuBlock(){
                      // With precise_block "on", one opaque pixel makes a cell a block; otherwise
                      // more than four are needed. The stage-2 template is built only in extension
                      // mode.
                      String cmess  = getParameter( "precise_block" );
		      if ( cmess != null && cmess.equals("on") ){
			 CreateImage( fukuCG1, true, true );
		      } else {
			 CreateImage( fukuCG1, true, false );
	              }
                     if ( isExtMode ){
    		          if ( cmess != null && cmess.equals("on") ){
 				 CreateImage( fukuCG2, false, true );
			      } else {
				 CreateImage( fukuCG2, false, false );
			      }
                     }
        }




       //●●●●●●●●●●●●●
       //BakuretuKen99形式の画像取り込むルーチン
        private Image getBakuretuImage( String name ){
                 // Decodes a palette image. It reads a UTF header that must match, a UTF comment,
                 // a palette count, one boolean and one int that are skipped, the palette, then
                 // width, height and a data count. The pixels come as signed bytes shifted by 128.
                 try {
                       InputStream is;
                      
                           // Looks for a class resource first; an exception or a null stream falls
                           // back to a URL relative to the code base.
                           try{
                           is = this.getClass().getResourceAsStream( name );
                           } catch ( Exception e ){
                           is = new URL( getCodeBase(), name ).openStream();
                      }
                      
                      
                           if ( is == null ) is = new URL( getCodeBase(), name ).openStream();
      
                       // The data stream is closed however the decoding ends.
                       try ( DataInputStream dis = new DataInputStream( is ) ) {
                      
                       String HeaderBak99 = dis.readUTF();
                       if ( !HeaderBak99.equals("BakuretuKen99") ){
                           ErrorMes = name + " BakuretuKen99ファイルではありません";
                           System.out.println("Header Error !!!\n");
                           repaint();
                           return null;
                       }
      
                //コメント（読み飛ばし）
                dis.readUTF();
      
                // パレット数
                 int palette_count = dis.readInt();
      
                           //透過色情報（読み飛ばし）
                           dis.readBoolean();
                           dis.readInt();
      
                // パレットデータの取得
                int[] palette = new int [palette_count];
                int ncount = 0;
                while( ncount < palette_count ){
                       palette[ncount++] = dis.readInt();
                       }
      
                // 画像サイズ取得
                                int header_width = dis.readInt();
                                int header_height = dis.readInt();
      
                // データ数取得＆ピクセルデータ取得
                         int count = dis.readInt();
                         int pdata[] = new int [header_width * header_height];
      
                         int color_index = 0;
                         // readByte is signed, so adding 128 maps -128..127 to 0..255, e.g. -128
                         // to 0 and 127 to 255. This first index colours pixel 0.
                         color_index = dis.readByte() + 128;
                         pdata[0] = palette[color_index];
                         int local_color_index = 0;
                         int p = 1;
                         int num = 0;
                         int i = 1;
                     while ( i < count )
                           {
                                 num = dis.readByte() + 128;
                                    // Code 0 means the next byte is a run length: that many more
                                    // pixels take the current colour. i steps twice here because
                                    // two bytes were read.
                                    if (num == 0) { // 連続色数データ
                                    num = dis.readByte() + 128;
                               for ( int t=p;t<p+num;t++ ){
                                   pdata[t] = palette[color_index];
                               }
                               p = p + num;
                                   i++;
                              } else {  // 差分
                               // A non-zero code is added to the colour index, wrapping past 255.
                               // For example, index 250 plus 10 gives 260, which becomes 4.
                               local_color_index = (color_index + num);
                               if ( local_color_index > 255 ) local_color_index -= 256;
                               color_index = local_color_index;
                               pdata[p] = palette[local_color_index];
                                   p++;
                              }
                                 i++;
      
                           }
      
                // Builds the image from the pixel ints, using the image width as the scan line
                // length.
                return createImage(new MemoryImageSource(header_width, header_height, pdata, 0,header_width));
                       }
                 } catch ( Exception e ){
                       ErrorMes = name + ":BakuretuKen99画像の読みこみに失敗" ;
                       repaint();
                       return null;
                }
             }

       //   （１）ページジャンプ
       private boolean jumpHTML( String pageurl ){  //☆☆☆☆☆
	               // Stops the loop and releases the off-screen graphics before navigating;
	               // "_self" replaces the current page.
	               bg1.dispose();
	                 thread = null;
	            	 if ( pageurl == null ){
	              	ErrorMes = "移動先URLの指定がありません";
	              	repaint();
	              	return false;
	            	}
	            	try {
			      	getAppletContext().showDocument( new URL( getDocumentBase(),
			              pageurl ), "_self" );
			      	return true;
	            	} catch ( IOException e) {
	              	ErrorMes = "URLへの移動に失敗しました";
	              	repaint();
	              	return false;
	            	}
	}


       private void CreateImage( Image srcimage, boolean isFirstSet, boolean isPrecise ){
		// Grabs the top-left 480x560 pixels of the block image as ARGB ints. The 30 by 35 grid of
		// 16-pixel cells covers that area exactly.
		int[] srcpdata = new int[WIDTH*HEIGHT];
		PixelGrabber pg;

		pg = new PixelGrabber(srcimage, 0, 0, WIDTH, HEIGHT, srcpdata, 0, WIDTH);
		try {
		    pg.grabPixels();
		} catch (InterruptedException e) {
		    System.err.println("interrupted waiting for pixels!");
		    // An interrupted grab ends the whole VM with System.exit(0).
		    System.exit(0);
		 }

                // isFirstSet chooses between the stage-1 and stage-2 templates and counters.
                if ( isFirstSet ){
                        for ( int i = 0 ; i < 30; i++ ){
                                for ( int j = 0 ; j < 35; j++ ){
                                   boolean is_color = isPrecise ? haveColorGen( srcpdata, i * 16, j * 16 ) : haveColor( srcpdata, i * 16, j * 16 );
                                   blockFieldBase1[i][j] =  is_color;
                                   if ( is_color ) allBlockCount1++ ;
                                }
                                // Progress is shown after each of the 30 columns.
                                loading2 = "Block1 Making ..." + (i+1) + "/30";
                                repaint();
                           }
			   // A block image with no qualifying cell sets ErrorMes, so paint shows the error and
			   // stops the thread.
			   if ( allBlockCount1 < 1 ){
		               ErrorMes = "画像のブロック化に失敗しました";
	        	       repaint();
			   }
		 } else {
		        for ( int i = 0 ; i < 30; i++ ){
				for ( int j = 0 ; j < 35; j++ ){
				   boolean is_color = isPrecise ? haveColorGen( srcpdata, i * 16, j * 16 ) : haveColor( srcpdata, i * 16, j * 16 );
		                   blockFieldBase2[i][j] =  is_color;
		                   if ( is_color ) allBlockCount2++ ;
				}
		                loading3 = "Block2 Making ..." + (i+1) + "/30";
		                repaint();
		   	}
		   if ( allBlockCount2 < 1 ){
		       ErrorMes = "画像のブロック化に失敗しました";
                       repaint();
		   }
		}
		System.gc();
       }
       private boolean haveColor( int[] srcpdata, int ax, int ay ){
		// A cell is a block when more than 4 of its 256 pixels are negative ints, meaning alpha of
		// 128 or more. Five such pixels give true, four give false. The cell start becomes a
		// linear index: cell (2, 3) gives ax 32, ay 48, so index 32 + 48 * 480 = 23072.
		int number = 0;
		ax+=ay * WIDTH;
		for ( int xx = 0; xx < 16; xx++ ){
		  for ( int yy = 0; yy < 16; yy++ ){
			 if ( srcpdata[ax+xx+yy*WIDTH] < 0 ) number++ ;
		       }
		  }
                if ( number > 4 ) return true;
                else return false;
       }
       /**
        * Variant of haveColor that accepts a cell on the first opaque pixel; CreateImage uses it
        * when precise_block is on.
        */
       private boolean haveColorGen( int[] srcpdata, int ax, int ay ){
                int number = 0;
                ax+=ay * WIDTH;
                for ( int xx = 0; xx < 16; xx++ ){
                  for ( int yy = 0; yy < 16; yy++ ){
                         // Negative means alpha of 128 or more, so a half-transparent pixel counts
                         // too.
                         if ( srcpdata[ax+xx+yy*WIDTH] < 0 ) return true;
                       }
                  }
                return false;
       }
       //ボタンを押している場合の処理
       public boolean keyDown(Event evt, int key) {
          if (key == 45) { //「-」キーでウェイトを減らす
             // The wait only drops while it is 8 or more, so presses stop lowering it at 7. The
             // next START-to-GAME click resets it.
             if ( WAIT < 8 ) return true;
                         --WAIT ;
                         System.out.println( "-  DOWN WAIT - WAIT="+ WAIT );
	  }
        return true;
     }


}
