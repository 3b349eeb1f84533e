/*
 * Runs a brick-breaker applet whose blocks come from a clothing image: each 16-pixel cell of a
 * 480x400 picture that has opaque pixels becomes a block, and breaking it reveals the background
 * beneath. init reads applet parameters and starts loading images, either through the MediaTracker
 * or through getBakuretuImage, which decodes a palette and run-length format. run waits for the
 * images, builds block grids with CreateImage, then loops every WAIT milliseconds, calling
 * BollMove for collisions and BollPaint to redraw ball and bar. mainFlag is a state machine
 * advanced by mouseDown and by the loop. The off-screen image backimg1 holds the shown picture in
 * its left half and the bare background in its right half, so removing a block copies one cell
 * from right to left.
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

public class BakuBlockV7c extends Applet implements Runnable{

    boolean isExtMode = false;
    boolean isDebug = false;

    /**
     * Ball centre and velocity in pixels; bar_x is the bar's centre, and the bar image is drawn
     * from bar_x-30 at y 390.
     */
    int boll_x,boll_y,boll_vx,boll_vy,bar_x;
    /**
     * Updated only in START and GAME states; BollPaint copies it into bar_x, so the bar follows
     * the mouse only on frames that are painted.
     */
    int mouse_x;
    /**
     * Last drawn positions, used by BollPaint to erase the previous sprites by copying that area
     * back from backimg1.
     */
    int boll_x_old,boll_y_old,bar_x_old;                // OLD Boll and Bar X Y
    /**
     * Indexed [column][row]. It is sized 31x27, one column and two rows beyond the 30x25 grid, so
     * a next x of exactly 480 maps to column 30, which is never set true.
     */
    boolean[][] blockField;
    /**
     * nowBlockCount is the blocks left; a stage is cleared once it falls to its ok count or below,
     * so 300 blocks with ok1=10 end after 290 hits.
     */
    int nowBlockCount, okBlockCount1, okBlockCount2;
    /**
     * Stage layouts built once by CreateImage; each stage reset copies one of them into
     * blockField.
     */
    boolean[][] blockFieldBase1;
    boolean[][] blockFieldBase2;
    /**
     * Block totals of the two base layouts, accumulated by CreateImage, so they must be zero
     * before it runs.
     */
    int allBlockCount1,allBlockCount2;
    static final int WIDTH=480,HEIGHT=400;

    boolean isInit=false;

    /**
     * Milliseconds slept per frame; set from WAIT1 or WAIT2 when a stage starts, and lowered by
     * keyDown.
     */
    int WAIT=20;
    int lifeCount;
    int lifeCountBase;
    /**
     * Piercing ball: while true, a block hit removes the block but does not bounce the ball.
     */
    boolean isBeem;
    /**
     * Frames left to show the hit bar image; set to 7 on each bar hit and counted down in
     * BollPaint.
     */
    int barBangCount;

    // イメージの読み込み
    Image backimg1;               // 最終コピーバッファ
    int WAIT1,WAIT2;
    /**
     * Edge of one block cell; 30 cells of 16 make WIDTH 480 and 25 make HEIGHT 400.
     */
    int PIXEL=16;
    /**
     * Drawing context of backimg1; stop disposes it and start creates a new one.
     */
    Graphics bg1;
    Image bollCG1,bollCG2,barCG1,barCG2,titleCG,haikeiCG,haikeiCG2,bonusCG,fukuCG1,fukuCG2;
    /**
     * Whether the piercing ball may turn on in stage 1 and stage 2.
     */
    boolean isBeemUse1;
    boolean isBeemUse2;

    // サウンドの準備
    boolean isSound;
    String nextURL;

    // エラーの場合
    String ErrorMes;

    /**
     * Images are registered under ids 0 for backgrounds, 1 for ball, bar and title, 2 for bonus
     * and 3 for block images; paint reports an error per id.
     */
    MediaTracker mt;

    AudioClip sound1,sound2,sound3;

    /**
     * Progress lines shown only on the LOADING screen; CreateImage updates the second and third
     * per column.
     */
    String loading1 = "";
    String loading2 = "";
    String loading3 = "";
    String copyright = "";

    /**
     * Grid cell the ball is about to enter, computed in BollMove.
     */
    int xx,yy;

    /**
     * The game loop runs only while this field is the running thread, so setting it to null stops
     * the loop.
     */
    Thread thread;

    static final int LOADING=0;
    static final int TITLE=1;
    static final int START1=2;
    static final int GAME1=3;
    static final int MISS1=4;
    static final int START2=5;
    static final int GAME2=6;
    static final int MISS2=7;
    static final int GAMEWIN=8;
    static final int GAMEOVER=9;
    int mainFlag=LOADING;

    /**
     * Reads all applet parameters, allocates the grids and the double-width buffer, and requests
     * images; images are only waited for later in run, and the block grids are built there too.
     */
    public void init(){

        System.out.println(" ------------------------------------------ ");
        System.out.println("   ExampleSoft Block Applet V7.7F2          ");
        System.out.println("                   (c) ExampleSoft 1999-2002");
        System.out.println(" ------------------------------------------ ");

        mt = new MediaTracker(this);

        blockField = new boolean[31][27];
        blockFieldBase1 = new boolean[31][27];
        blockFieldBase2 = new boolean[31][27];
        ErrorMes = null;

        isBeem=false;
        barBangCount = 0;

        // 左半分が表示用、右半分が背景のみの画像
        backimg1=createImage(PIXEL*30*2,PIXEL*25);

        bg1 = backimg1.getGraphics();


        // Default frame delay is 23 ms; wait2 falls back to the stage 1 value.
        String wait = getParameter("wait");
        if(wait!=null)
            WAIT1 = Integer.parseInt(wait);
        else
            WAIT1=23;

        String param = getParameter("wait2");
        if(param!=null)
            WAIT2 = Integer.parseInt(param);
        else
            WAIT2 = WAIT1;

        param = getParameter("copyright");
        if(param!=null)
            copyright = param;

		// With title_is_k99 on, bar, ball and title are decoded directly and never reach the
		// MediaTracker.
		param = getParameter("title_is_k99");
        if(param!=null && param.equals("on")){
            barCG1=getBakuretuImage("bar1.k99");
            barCG2=getBakuretuImage("bar2.k99");
            bollCG1=getBakuretuImage("boll1.k99");
            bollCG2=getBakuretuImage("boll2.k99");
            titleCG=getBakuretuImage("title.k99");
        }
        else{
            barCG1=getImage(getCodeBase(),"bar1.gif");mt.addImage(barCG1,1);
            barCG2=getImage(getCodeBase(),"bar2.gif");mt.addImage(barCG2,1);
            bollCG1=getImage(getCodeBase(),"boll1.gif");mt.addImage(bollCG1,1);
            bollCG2=getImage(getCodeBase(),"boll2.gif");mt.addImage(bollCG2,1);
            titleCG=getImage(getCodeBase(),"title.gif");mt.addImage(titleCG,1);
        }

        param = getParameter("cg");
		// Text after the first dot decides the format, so "back.k99" selects the decoder while
		// "a.b.k99" yields "b.k99" and loads as an ordinary image.
		String param2=param.substring(param.indexOf('.')+1);
		if(param2.equals("k99") || param2.equals("K99"))
            haikeiCG=getBakuretuImage(param);
		else{
            haikeiCG=getImage(getCodeBase(),param);
            mt.addImage(haikeiCG,0);
        }

        //----裏指定---------------------------------------
        param = getParameter("cg2");
        if(param != null){
            param2=param.substring(param.indexOf('.')+1);
            if(param2.equals("k99") || param2.equals("K99"))
                haikeiCG2=getBakuretuImage(param);
            else{
                haikeiCG2=getImage(getCodeBase(),param);
                mt.addImage(haikeiCG2,0);
            }
        }else{
            haikeiCG2=null;
        }
        //---------------------------------------------------

        param = getParameter("bonus");
        if(param != null){
            param2=param.substring(param.indexOf('.')+1);
            if(param2.equals("k99") || param2.equals("K99"))
                bonusCG=getBakuretuImage(param);
            else{
                bonusCG=getImage(getCodeBase(),param);
                mt.addImage(bonusCG,2);
            }
        }else{
            bonusCG=null;
        }

        param = getParameter("fuku1");
        param2=param.substring(param.indexOf('.')+1);
		if(param2.equals("k99") || param2.equals("K99"))
            fukuCG1=getBakuretuImage(param);
		else{
            fukuCG1=getImage(getCodeBase(),param);
            mt.addImage(fukuCG1,3);
        }

        // Blocks allowed to remain when stage 1 counts as cleared; 0 means every block must go.
        param = getParameter("ok1");
        if(param!=null)
            okBlockCount1 = Integer.parseInt(param);
        else
            okBlockCount1 = 0;

 		// 貫通モードがあるかないか
        param = getParameter("kantuu1");
        if(param!=null && param.equals("off"))
            isBeemUse1 = false;
        else
            isBeemUse1 = true;

        // Lives default to 8 and are capped at 20; lifeCountBase keeps the value restored on a new
        // game.
        param = getParameter("life");
        if(param!=null)
            lifeCount = Integer.parseInt(param);
        else
            lifeCount=8;
        if(lifeCount>20)
            lifeCount=20;
        lifeCountBase = lifeCount;

        param = getParameter("next");
        if(param!=null){
            nextURL = param;
        }else{
            nextURL = null;
        }

        param = getParameter("sound");
        if(param!=null && param.equals("on"))
            isSound = true;
        else
            isSound = false;
        // Clips are loaded only in sound mode, and every play call is guarded by isSound.
        if(isSound){
            sound1 = getAudioClip(getCodeBase(),"sound1.au");
            sound2 = getAudioClip(getCodeBase(),"sound2.au");
            sound3 = getAudioClip(getCodeBase(),"sound3.au");
            System.out.println( "-SoundMode-" );
        }
        param = getParameter("debug_mode");
        isDebug = false;
        if(param!=null && param.equals("on"))
            isDebug = true;

        param = getParameter("ext_mode");
        if(param!=null && param.equals("on"))
            isExtMode = true;
        else
            isExtMode = false;

        // Extension mode adds stage 2 with its own clothing image, clear count and piercing
        // switch.
        if(isExtMode){

            param = getParameter("fuku2");
			param2=param.substring(param.indexOf('.')+1);
            if(param2.equals("k99") || param2.equals("K99"))
                fukuCG2=getBakuretuImage(param);
			else{
                fukuCG2=getImage(getCodeBase(),param);
                mt.addImage(fukuCG2,3);
            }

            param = getParameter("ok2");
            if(param!=null)
                okBlockCount2 = Integer.parseInt(param);
            else
                okBlockCount2 = 0;

		    // 貫通モードがあるかないか
            param = getParameter("kantuu2");
            if(param!=null && param.equals("off"))
                isBeemUse2 = false;
            else
                isBeemUse2 = true;
        }

    }

    /**
     * Each click advances one state: TITLE to START1 to GAME1, START2 to GAME2, a miss back to its
     * stage's start, GAMEOVER to TITLE, and GAMEWIN to the next page; clicks during play do
     * nothing.
     */
    public boolean mouseDown( Event e, int x, int y ){

        if(mainFlag == TITLE){
            mainFlag = START1;
            repaint();
            return true;
        }

        if(mainFlag == START1){
            mainFlag = GAME1;
            // The frame delay is set here, so any keyDown speed-up is replaced when a stage
            // begins.
            WAIT=WAIT1;
            repaint();
            return true;
        }

        if(mainFlag == START2){
            WAIT=WAIT2;
            mainFlag = GAME2;
            repaint();
            return true;
        }

        // After a miss only ball and bar are reset to x 100, y 375 with velocity (7,-7); blocks
        // and remaining lives stay as they were.
        if(mainFlag == MISS1){
            mainFlag = START1;
            boll_x = 100;
            boll_y = 375;
            boll_x_old = 100;
            boll_y_old = 375;
            boll_vx = 7;
            boll_vy = -7;
            bar_x = 100;
            bar_x_old = 100;
            repaint();
            return true;
        }

        if(mainFlag == MISS2){
            mainFlag = START2;
            boll_x = 100;
            boll_y = 375;
            boll_x_old = 100;
            boll_y_old = 375;
            boll_vx = 7;
            boll_vy = -7;
            bar_x = 100;
            bar_x_old = 100;
            repaint();
            return true;
        }

        // ResetBlockField1 restores lives and stage 1 blocks, so the next click starts a full new
        // game.
        if(mainFlag == GAMEOVER){
            mainFlag = TITLE;
            ResetBlockField1();
            return true;
        }

        if(mainFlag == GAMEWIN){
            if(nextURL != null)
                jumpHTML(nextURL);
            return true;
        }

        return true;

    }

    /**
     * Ignored in other states, so the bar does not move on title, miss or end screens.
     */
    public boolean mouseMove( Event e, int x, int y ){

        if(mainFlag == START1 || mainFlag == START2 || mainFlag == GAME1 || mainFlag == GAME2)
            mouse_x = x;
        return true;

    }

    /**
     * Clears counts and the grid before LoadFukuBlock, because CreateImage only adds to the block
     * totals; any exception is shown by paint as a load error.
     */
    private void initBlockField(){

        nowBlockCount = 0;
        allBlockCount1 = 0;
        allBlockCount2 = 0;

        for(int x=0; x<30; x++)
            for(int y=0; y<25; y++)
                blockField[x][y]=false;

        try{
            LoadFukuBlock();
        }catch(Exception e){
            ErrorMes = "ブロックデータ読み込みエラー";
            repaint();
        }
    }

    /**
     * Restarts stage 1: resets ball, bar, lives and grid, then rebuilds backimg1 so the clothing
     * picture remains only where blocks exist.
     */
    private void ResetBlockField1() {

        boll_x = 100;
        boll_y = 375;
        boll_x_old = 100;
        boll_y_old = 375;

        boll_vx = 7;
        boll_vy = -7;
        bar_x = 100;
        bar_x_old = 100;

        isBeem = false;

        WAIT = WAIT1;

        lifeCount = lifeCountBase;

        nowBlockCount = allBlockCount1;
        for(int x=0; x<30; x++)
            for(int y=0; y<27; y++)
                 blockField[x][y] = blockFieldBase1[x][y];

        // 作業画像を一度クリアし、背景・ガイド・部品画像をコピー
        bg1.setColor(Color.gray);
        // Clears both halves before redrawing, so no cells from an earlier game remain.
        bg1.fillRect(0,0,WIDTH*2,PIXEL*25);

        // Get Image
        bg1.drawImage(haikeiCG,0,0,this);
        // In extension mode the stage 2 clothing lies under stage 1's, so removing a stage 1 block
        // uncovers the stage 2 picture; the right half gets the same layers minus stage 1.
        if(isExtMode==true)bg1.drawImage(fukuCG2,0,0,this);
        bg1.drawImage(fukuCG1,0,0,this);
        bg1.drawImage(haikeiCG,WIDTH,0,this);
        if(isExtMode==true)bg1.drawImage(fukuCG2,WIDTH,0,this);

        // バッファへブロック生成
        for(int x=0; x<30; x++)
            for(int y=0; y<25; y++)
            	if( !(blockField[x][y]) )
                	bg1.copyArea(x*PIXEL+WIDTH, y*PIXEL, PIXEL, PIXEL, -WIDTH, 0);

        repaint();

    }

    /**
     * Sets up stage 2 like ResetBlockField1 but leaves lifeCount alone, so lives carry over from
     * stage 1.
     */
    private void ResetBlockField2() {

        boll_x = 100;
        boll_y = 375;
        boll_x_old = 100;
        boll_y_old = 375;
        boll_vx = 7;
        boll_vy = -7;
        bar_x = 100;
        bar_x_old = 100;

        isBeem = false;

        WAIT = WAIT2;

        nowBlockCount = allBlockCount2;

        for(int x=0; x<30; x++)
            for(int y=0; y<27; y++)
                blockField[x][y] = blockFieldBase2[x][y];

        // 作業画像を一度クリアし、背景・ガイド・部品画像をコピー
        bg1.setColor(Color.gray);
        bg1.fillRect(0,0,WIDTH*2,PIXEL*25);
        bg1.drawImage(haikeiCG,0,0,this);
        // The optional second background covers the first in both halves, so it is what uncovered
        // cells show in stage 2.
        if(haikeiCG2!=null)bg1.drawImage(haikeiCG2,0,0,this);
        bg1.drawImage(fukuCG2,0,0,this);
        bg1.drawImage(haikeiCG,WIDTH,0,this);
        if(haikeiCG2!=null)bg1.drawImage(haikeiCG2,WIDTH,0,this);

        // バッファへブロック生成
        for(int x=0; x<30; x++)
            for(int y=0; y<25; y++)
                if( !(blockField[x][y]) )
                	bg1.copyArea(x*PIXEL+WIDTH, y*PIXEL, PIXEL, PIXEL, -WIDTH, 0);

        repaint();
    }

    /**
     * Load errors are checked first, by tracker id and then ErrorMes; each shows a red screen and
     * nulls thread, ending the game loop. Otherwise the left half of backimg1 is shown with an
     * overlay for the current state.
     */
    public void paint( Graphics g ){

        if(mt.isErrorID(0)){
            g.setColor( Color.red );
            g.fillRect( 0, 0 ,WIDTH,HEIGHT);
            g.setFont( new Font("Dialog",Font.ITALIC,16) );
            g.setColor( Color.yellow );
            g.drawString("背景CG読み込みエラー",100,60);
            thread = null;
            return;
        }

        if(mt.isErrorID(1)){
            g.setColor( Color.red );
            g.fillRect( 0, 0 ,WIDTH,HEIGHT);
            g.setFont( new Font("Dialog",Font.ITALIC,16) );
            g.setColor( Color.yellow );
            g.drawString("ボール・タイトルCG読み込みエラー",100,60);
            thread = null;
            return;
        }

        if(mt.isErrorID(2)){
            g.setColor( Color.red );
            g.fillRect( 0, 0 ,WIDTH,HEIGHT);
            g.setFont( new Font("Dialog",Font.ITALIC,16) );
            g.setColor( Color.yellow );
            g.drawString("ボーナスCG読み込みエラー",100,60);
            thread = null;
            return;
        }

        if(mt.isErrorID(3)){
            g.setColor( Color.red );
            g.fillRect( 0, 0 ,WIDTH,HEIGHT);
            g.setFont( new Font("Dialog",Font.ITALIC,16) );
            g.setColor( Color.yellow );
            g.drawString("ブロック(服)CG読み込みエラー",100,60);
            thread = null;
            return;
        }

        if(ErrorMes != null){
            g.setColor( Color.red );
            g.fillRect( 0, 0 ,WIDTH,HEIGHT);
            g.setColor( Color.yellow );
            g.drawString( ErrorMes ,100,60);
            bg1.dispose();
            thread = null;
            return;
        }

        if( mainFlag == LOADING ){
            g.setColor( Color.black );
            g.fillRect( 0, 0 ,WIDTH,HEIGHT);

            g.setColor( Color.red );
            g.setFont( new Font("Dialog",Font.ITALIC,16) );
            g.drawString("Now Loading ...",190,170);

            g.setColor( Color.cyan );
            g.setFont( new Font("Dialog",Font.ITALIC,14) );
            g.drawString(" ExampleSoft Block Extension Applet V7.7F (c)ExampleSoft 2002 (FreeSoft)",2,20);

            g.setColor( Color.white );
            g.setFont( new Font("Dialog",Font.BOLD,18) );
            g.drawString(copyright,10,50);

            g.setColor( Color.lightGray );
            g.setFont( new Font("Dialog",Font.ITALIC,14) );
            g.drawString(loading1,170,190);
            g.drawString(loading2,170,210);
            g.drawString(loading3,170,230);

            return;
        }

        // Source and destination are both the first 480x400 pixels, so the background-only right
        // half is never shown.
        g.drawImage(backimg1,0,0,WIDTH,HEIGHT,0,0,WIDTH,HEIGHT, this);

        if( mainFlag == TITLE ){
            g.drawImage(titleCG,0,0,WIDTH,HEIGHT,0,0,WIDTH,HEIGHT, this);
        }
        if( mainFlag == MISS1 || mainFlag == MISS2 ){      // ミス
           	g.setFont( new Font("Dialog",Font.BOLD,25) );
            g.setColor( Color.black );
            // Each message is drawn twice, black offset by a pixel or two and then in colour,
            // giving a shadow.
            g.drawString("MISS!",216,151);
            g.setColor( Color.red );
            g.drawString("MISS!",215,150);
        }
        if( mainFlag == GAMEOVER ){      // ゲームオーバー
           	g.setFont( new Font("Dialog",Font.BOLD,30) );
            g.setColor( Color.black );
            g.drawString("- GAME OVER -",142,151);
            g.setColor( Color.red );
            g.drawString("- GAME OVER -",140,150);
        }
        if( mainFlag == GAMEWIN ){       // ゲームクリア
            // On a win the bonus picture, or else the background, covers the whole field.
            if(bonusCG != null)
        		g.drawImage(bonusCG, 0, 0, this);
        	else
        		g.drawImage(haikeiCG, 0, 0, this);

           	g.setFont( new Font("Dialog",Font.BOLD,30) );
            if(nextURL != null){
                g.setColor( Color.black );
                g.drawString("- Go Next Page ! -",132,351);
                g.setColor( Color.yellow );
                g.drawString("- Go Next Page ! -",130,351);
            }
            else{
                g.setColor( Color.black );
                g.drawString("- YOU WIN -",162,351);
                g.setColor( Color.yellow );
                g.drawString("- YOU WIN -",160,351);
            }
        }
    }

    public void update( Graphics g ) {
        paint( g );  // メモリを消去しないようにpaintのみ
    }

    public void start() {
        // stop() disposed the back-page graphics, so the restarted loop needs a new one.
        bg1 = backimg1.getGraphics();
        if(thread == null)
            thread = new Thread(this);
        // The loop started here exits once stop sets thread to null.
        thread.start();
    }

    public void stop(){
        bg1.dispose();
        thread=null;
    }

    /**
     * Waits for tracked images, builds the grids, resets stage 1 and shows the title, then runs
     * the frame loop until thread no longer equals this thread.
     */
    public void run(){             // 動作

        //---画像の読み込み完了を待つ必要あり---

        loading1="Image Loading...";
        repaint();
        try{
            // Waits on ids 0..3, the ids the images were registered under in init.
            for(int i=0;i<4;i++){
                mt.waitForID(i);
            }
            repaint();
        }
        catch(InterruptedException e){
           	ErrorMes = "Image Wait Error!";
            repaint();
            System.out.println("Image Wait Error!");
            return;
        }
        loading1="Image Loading...Done";
        // initBlockField must come first because ResetBlockField1 copies the base grids it fills.
        initBlockField();
        ResetBlockField1();

        mainFlag = TITLE;

        repaint();

        // Kept so that stop, a load error in paint, a win or a page jump, each of which nulls
        // thread, ends this loop.
        Thread currentThread = Thread.currentThread();  // 現在のスレッドを取得

        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

        while(currentThread == thread) {  // 処理

            try
            	{Thread.sleep(WAIT);}
			catch(InterruptedException e){
				ErrorMes = "タイマーエラー";
            	repaint();
            }

            if( mainFlag == TITLE )
                continue;

            // Before launch the ball rides on the bar and only the sprites are redrawn.
            if( mainFlag == START1 || mainFlag == START2){
                // 開始前はボールをバーに追従させる
                boll_x = bar_x;
                BollPaint();
                continue;
            }

            if( mainFlag == GAME1 || mainFlag == GAME2){

                // BollMove returns false after a bounce or a miss; then the ball is not advanced
                // or repainted this frame, and the new velocity applies from the next one.
                if( !BollMove() )
                    continue;

                boll_x += boll_vx;
                boll_y += boll_vy;

                // The clear test runs after each step; in extension mode stage 1 leads to START2,
                // otherwise the game is won and the loop is told to stop.
                if( mainFlag == GAME1 && nowBlockCount<=okBlockCount1){
                   if(isExtMode){
                        mainFlag = START2;
                    	ResetBlockField2();
                    }else{
                        mainFlag=GAMEWIN;
                        thread = null;
                    }
                    repaint();
                    continue;
                }

                // Stage 2 clear always ends the game, and break leaves the loop at once.
                if( mainFlag == GAME2 && nowBlockCount<=okBlockCount2){
                    mainFlag=GAMEWIN;
                    thread = null;
                    repaint();
                    break;
                }

                BollPaint();

            }

            if( mainFlag == MISS1 || mainFlag == MISS2)
                continue;

        }
        System.out.println( "- Thread STOP -\n" );
    }

    /**
     * Tests the next step in order: side walls, a block beside the ball, the ceiling, a block
     * diagonally ahead, then the floor line with the bar. Returns false when it changed velocity
     * or state, true when the path is clear or a piercing ball broke a block.
     */
    protected boolean BollMove(){
    //ボールを動かす

        if(thread == null )
            return true;
        // A screen context is used so a broken block is erased at once, without a full repaint.
        Graphics g = getGraphics();
        try {

        // Column from the next x and row from the current y; from (100,375) with vx 7 this gives
        // cell (6,23).
        xx=(boll_x+boll_vx)/PIXEL;
        yy=boll_y/PIXEL;

        // Walls sit at x 0 and 480; this test comes before the block lookup, so xx stays within
        // 0..30.
        if( boll_x + boll_vx > WIDTH || boll_x + boll_vx < 0 ){
        //左右の壁にぶつかった
            boll_vx = -boll_vx;
            if(boll_x>WIDTH)boll_x=WIDTH;
            if(boll_x<0)boll_x=0;
            if(isSound)sound2.play();
            return false;
        }

        if( blockField[xx][yy]){
        //ヨコのブロックに当たる
        //左右反転とブロック消去
            bg1.copyArea(xx*PIXEL+WIDTH, yy*PIXEL, PIXEL, PIXEL, -WIDTH, 0);
            g.drawImage(backimg1,xx*PIXEL,yy*PIXEL,xx*PIXEL+PIXEL,yy*PIXEL+PIXEL,xx*PIXEL,yy*PIXEL,xx*PIXEL+PIXEL,yy*PIXEL+PIXEL,this);       	//ここだけで表示する
            blockField[xx][yy]=false;
            nowBlockCount--;
            if(isSound){
                // Stopping first restarts the clip, so rapid hits each get a sound.
                sound1.stop();
                sound1.play();
            }
            if(isBeem)return true;
            boll_vx = -boll_vx;
            return false;
        }

        // Now the row also uses the next y, checking the diagonal cell the ball is entering.
        xx=(boll_x+boll_vx)/PIXEL;
        yy=(boll_y+boll_vy)/PIXEL;

        if( boll_y + boll_vy < 0 ){
        //上壁にぶつかった
            boll_vy = -boll_vy;
            if(boll_y<0)boll_y=0;
            if(isSound)sound2.play();
            return false;
        }

        if( blockField[xx][yy] ){
        //ブロックに当たる
        //上下反転とブロック消去
            bg1.copyArea(xx*PIXEL+WIDTH, yy*PIXEL, PIXEL, PIXEL, -WIDTH, 0);
            g.drawImage(backimg1,xx*PIXEL,yy*PIXEL,xx*PIXEL+PIXEL,yy*PIXEL+PIXEL,xx*PIXEL,yy*PIXEL,xx*PIXEL+PIXEL,yy*PIXEL+PIXEL,this);               //ここだけで表示する
            blockField[xx][yy]=false;
            nowBlockCount--;
            if(isSound){
                sound1.stop();
                sound1.play();
            }
            if(isBeem)return true;
            boll_vy = -boll_vy;
            return false;
        }

        // The bar's top is y 390; a ball within 36 pixels of bar_x bounces, anything else is a
        // miss.
        if( boll_y + boll_vy > 390 ){

            isBeem=false;

            if( boll_x > bar_x-37 && boll_x < bar_x+37 ){
            //バーの下に来た

                if( boll_x > bar_x-37 && boll_x < bar_x-20 ){       // 左端
                    if(boll_vx>0){
                        if(boll_vx>1){boll_vx=boll_vx-1;boll_vy=boll_vy+1;}
                    }
                    else{
                        if(boll_vx>-9){boll_vx=boll_vx-1;boll_vy=boll_vy-1;}
                    }
                }

                if( boll_x > bar_x+20 && boll_x < bar_x+37 ){       // 右端
                    if(boll_vx>0){
                        if(boll_vx<9){boll_vx=boll_vx+1;boll_vy=boll_vy-1;}
                    }
                    else{
                        if(boll_vx<-1){boll_vx=boll_vx+1;boll_vy=boll_vy+1;}
                    }
                }
                // A hit within 2 pixels of the centre turns on the piercing ball, unless that
                // stage disables it.
                if( boll_x > bar_x-3 && boll_x < bar_x+3 ) {
                    isBeem=true;
                }

                if(mainFlag==GAME1 && isBeemUse1==false)isBeem=false;
                if(mainFlag==GAME2 && isBeemUse2==false)isBeem=false;

                boll_vy = -boll_vy;    //バーに接触
                if(isSound){
                    sound2.play();
                }

                barBangCount = 7;
                return false;
            }

            // Debug mode bounces off the floor, so the ball can never be lost.
            if(isDebug==true){
                boll_vy = -boll_vy;     //地面反転
                return false;
            }

            if(mainFlag==GAME1)
                mainFlag = MISS1;
            else
                mainFlag = MISS2;

            isBeem=false;
            lifeCount--;

			// lifeCount starts at lifeCountBase, at most 20, and drops by one per miss. 0 or
			// less ends the game, so a life parameter of 0 or less ends it at the first miss.
			if(lifeCount<=0)
            	mainFlag = GAMEOVER;

            repaint();

			if(isSound){
                sound3.play();
            }

            return false;       //ミス
        }

        return true;
        } finally { g.dispose(); }
    }


    /**
     * Erases the old ball and bar by copying those areas back from backimg1, then draws the
     * sprites at their new positions on the screen.
     */
    private void BollPaint(){
    //ボールとバーを描画する
        if(thread == null )return;
        Graphics g = getGraphics();

        if(mainFlag==START1 || mainFlag==START2){
            g.setFont( new Font("Dialog",Font.BOLD,25) );
            g.setColor( Color.black );
            g.drawString("LIFE "+lifeCount,216,151);
            g.setColor( Color.cyan );
            g.drawString("LIFE "+lifeCount,215,150);
        }

        // Keeps the copied rectangle at non-negative coordinates; an old ball at x 2 is erased
        // from x 0 instead of -3.
        if(boll_x_old<5)boll_x_old=5;			//はみ出し補正
        if(boll_y_old<5)boll_y_old=5;
        if(boll_x_old-5<0)boll_x_old=5;
        if(boll_y_old-5<0)boll_y_old=5;

		// Restores an 11x11 square, 5 pixels left or above and 6 right or below the old centre.
		g.drawImage(backimg1,boll_x_old-5,boll_y_old-5,boll_x_old+6,boll_y_old+6,boll_x_old-5,boll_y_old-5,boll_x_old+6,boll_y_old+6,this);                    //ここだけで表示する

		if(bar_x_old-30<0)bar_x_old=30;
		// Restores a 61-pixel-wide strip from y 390 around the old bar centre.
		g.drawImage(backimg1,bar_x_old-30,390,bar_x_old+31,471,bar_x_old-30,390,bar_x_old+31,471,this);                         //ここだけで表示する


      	if(isBeem){
            g.drawImage(bollCG2,boll_x-5,boll_y-5,this);         // 貫通ボール
        }else{
            g.drawImage(bollCG1,boll_x-5,boll_y-5,this);            // 通常ボール
    	}

        // The bar position is taken from the mouse only here, so BollMove tests against the bar
        // drawn on the last painted frame.
        bar_x_old=bar_x;
        bar_x=mouse_x;

        if(barBangCount == 0)
            g.drawImage(barCG1,bar_x-30,390,this);         // 通常バー
        else
            g.drawImage(barCG2,bar_x-30,390,this);            // 接触直後のバー

        if(barBangCount != 0)
            barBangCount--;

        boll_x_old=boll_x;
        boll_y_old=boll_y;
        g.dispose();

    }

    /**
     * With precise_block on, a cell becomes a block on any opaque pixel, otherwise only on more
     * than 4; the stage 2 grid is built only in extension mode.
     */
    protected void LoadFukuBlock(){                 //服をブロックする

        boolean mode=false;
        String param = getParameter("precise_block");

        if(param!=null && param.equals("on"))
            mode = true;
        else
            mode = false;

        CreateImage(fukuCG1,true,mode);

        if(isExtMode==true){
            CreateImage(fukuCG2,false,mode);
        }
    }

    // k99形式の画像を読み込む
    private Image getBakuretuImage(String fname){

        // Tries a class-path resource first and falls back to a URL relative to the code base when
        // that throws or finds nothing.
        try {

            InputStream input;

            try {
                // -- Applet --
                input = getClass().getResourceAsStream(fname);
            } catch (Exception e){
                // -- Html --
                input = new URL(getCodeBase(),fname).openStream();
            }

			if ( input == null )
            	input = new URL(getCodeBase(),fname).openStream();

            try ( DataInputStream di = new DataInputStream( input ) ) {

            // Layout: header string, an unused string, palette size, an unused boolean and int,
            // the palette colours, width, height, pixel-byte count, then the pixel bytes.
            String hed = di.readUTF();   // ヘッダの確認

            if ( !hed.equals("BakuretuKen99") ) {
                ErrorMes = fname+" BakuretuKen99ファイルではありません";
                System.out.println("Header Error !!!\n");
                repaint();
                return null;
            }

            di.readUTF();
            int PaletNo = di.readInt();
            di.readBoolean();
            di.readInt();

            int pdata[] = new int[PaletNo];
            for ( int i=0; i<PaletNo; i++ )
                pdata[i] = di.readInt();

            int w = di.readInt();   // W
            int h = di.readInt();   // H
            int bytesize = di.readInt();
            int data[] = new int[w*h];
            // readByte returns -128..127, so adding 128 gives an unsigned palette index 0..255.
            int co = di.readByte()+128;
            // The first byte is an absolute palette index, not a delta, and it seeds lastno for
            // the first delta.
            data[0] = pdata[co];
            int lastno = co;
            int n=1;
            // 0は直前の色の連続、それ以外は直前のパレット番号からの差分
            for ( int yo=1; yo<bytesize; yo++ ) {
                co = di.readByte()+128;
                if ( co == 0 ){
                    // The run length is also shifted, so a raw byte of -118 repeats the last
                    // colour 10 times.
                    int com = di.readByte()+128;
                    for ( int i=n; i<n+com; i++ )
                        data[i] = pdata[lastno];
                    // The count byte is part of bytesize, so the loop counter skips it too.
                    yo++;
                    n+=com;
                    continue;
                }
                else{
                    // Deltas wrap modulo 256: last index 250 plus 10 gives 260, which becomes 4.
                    int tmp = co+lastno;
                    if (tmp>255)
                        tmp = tmp-256;
                data[n++] = pdata[tmp];
                lastno = tmp;
                }
            }
            // Pixels are packed rows of width w, in the default ARGB colour model.
            return createImage( new MemoryImageSource(w,h,data,0,w) );

            }
        }

        catch(Exception e){
            // Any read failure, including a short stream, yields null and an error message that
            // paint shows.
            ErrorMes = fname+":BakuretuKen99画像の読みこみに失敗";
            repaint();
            return null;
        }

    }

   /**
    * Disposes the buffer graphics and stops the loop before replacing this page in the same frame;
    * a missing target or a bad URL sets an error message instead.
    */
   private boolean jumpHTML( String fname ) {

        bg1.dispose();
        thread=null;

        if( fname == null ) {
            ErrorMes = "移動先URLの指定がありません";
            repaint();
            return false;
        } else {
            try {
                getAppletContext().showDocument(
                    new URL(getDocumentBase(),fname),"_self");
            } catch (IOException e ) {
                ErrorMes = "URLへの移動に失敗しました";
                repaint();
                return false;
            }
        }

        return true;

    }

    /**
     * flg picks stage 1 (true) or stage 2 (false). mode (precise_block) makes a cell a block on
     * its first opaque pixel.
     */
    private void CreateImage(Image fukuImage,boolean flg,boolean mode){

        // Takes the top-left 480x400 pixels as ARGB ints, one row of 480 after another.
        int [] mpix = new int[WIDTH*HEIGHT];

        PixelGrabber pg1 = new PixelGrabber(fukuImage, 0, 0, WIDTH, HEIGHT, mpix, 0, WIDTH);

        try {
            pg1.grabPixels();
        } catch (InterruptedException e){
            System.err.println("interrupted waiting for pixels!");
            System.exit(0);
        }

        if(flg){
                // Cell (x2,y2) starts at pixel (x2*16, y2*16), so cell (2,3) is tested from
                // (32,48); progress is shown once per column.
                for(int x2=0; x2<30; x2++){
                    for(int y2=0; y2<25; y2++){
                        blockFieldBase1[x2][y2] = mode ? haveColorGen(mpix,x2*PIXEL,y2*PIXEL) : haveColor(mpix,x2*PIXEL,y2*PIXEL);
                        if(blockFieldBase1[x2][y2])allBlockCount1++;
                    }
                    loading2="Block1 Making ..."+(x2+1)+"/30";
                    repaint();
                }
                // A picture with no block at all is reported as an error, which paint then shows.
                if(allBlockCount1<1){
                	ErrorMes = "画像のブロック化に失敗しました";
                    repaint();
                }
        }else{
				for(int x2=0; x2<30; x2++){
                   	for(int y2=0; y2<25; y2++){
                       	blockFieldBase2[x2][y2] = mode ? haveColorGen(mpix,x2*PIXEL,y2*PIXEL) : haveColor(mpix,x2*PIXEL,y2*PIXEL);
                       	if(blockFieldBase2[x2][y2])allBlockCount2++;
                   	}
                   	loading3="Block2 Making ..."+(x2+1)+"/30";
                   	repaint();
               	}
                if(allBlockCount2<1){
                	ErrorMes = "画像のブロック化に失敗しました";
                    repaint();
                }
        }
        System.gc();                // ガーベッジコレクタの実行を促す

    }

    // 16x16の区画で不透明な画素が4より多ければブロックとみなす
    private boolean haveColor(int mpix[],int px,int py){
        int x,y;
   		int addr,haveflag=0;

    	// An ARGB int is negative when alpha is 128 or more, so that counts as opaque. The cell
    	// starts at py*480+px, for (32,48) that is 23072, and 5 of its 256 pixels are enough for a
    	// block.
    	addr = py * WIDTH + px;
        for(x=0; x<PIXEL; x++){
        	for(y=0; y<PIXEL; y++){
				haveflag += ( (mpix[addr+y*WIDTH+x]<0) ? 1:0);
			}
        }
        if(haveflag>4)return true;
    	else return false;
    }

    /**
     * Stops at the first pixel with alpha of 128 or more, so a single opaque pixel makes a block.
     */
    private boolean haveColorGen(int mpix[],int px,int py){
        int x,y;
   		int addr;

        addr = py * WIDTH + px;
        for(x=0; x<PIXEL; x++){
            for(y=0; y<PIXEL; y++){
				if(mpix[addr+y*WIDTH+x]<0)return true;
            }
        }
        return false;
    }

    public boolean keyDown( Event evt,int key ){

        // Each press of key code 45 shortens the frame delay by 1 ms down to a floor of 7; a WAIT
        // of 8 becomes 7, and 7 then stays.
        if(key==45){
            if(WAIT<8)return true;
            WAIT--;
            System.out.println("-  DOWN WAIT - WAIT="+WAIT);
        }

        return true;
    }

}
