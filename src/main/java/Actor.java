/*
 * Animated sprite actor on a 16-pixel tile grid: each instance holds a kind, pixel and tile
 * position, velocity and a numeric state, and plays frame animations taken from a shared table and
 * per-kind sprite sheets kept in static slots. Callers run init once, loadImage for each kind in
 * use, then placeAtStart; after that, move, land, die, bump and fall set velocity, state and
 * animation, update advances position and animation once per tick, and draw renders the current
 * frame. Frame steps are paced by wall-clock milliseconds, not by tick count. When a one-shot
 * animation ends it changes the state: landing goes back to idle, dying goes to ascension or
 * removal, and hurt goes to removal.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Actor{	
	
	
	/**
	 * Used only by startIdle to vary the idle delay.
	 */
	private static Random random;
	// Animation table. Each kind owns a block starting at its frameBase;
	// the entry at frameBase + id is animation id (0 = idle).
	// The first byte of an entry is 1 for a looping animation, 0 otherwise.
	private static byte[][] animFrames = {
		
		//hero
		{0, 0},
		{1, 7, 8},
		{1, 5, 6},
		{1, 1, 2},
		{1, 3, 4},
		{0, 9, 10, 11, 12, 0},
		{0, 9, 10, 11, 12, 0},
		{0, 9, 10, 11, 12, 0},
		{0, 9, 10, 11, 12, 0},		
		{0, 13, 14, 14, 14, 14, 15},
		{0, 13, 14, 14, 14, 14, 15},
		{0, 16, 17, 16, 17, 16, 17, 16, 17},
		{0, 0 ,18,18,19,19,19,19,19 },
		
		//unger
		{0, 0},
		{1, 8, 7},
		{1, 5, 6},
		{1, 2, 1},
		{1, 4, 3},
		{0, 9, 10, 0},
		{0, 11, 12, 0},
		{0, 13, 14, 0},
		{0, 15, 16, 0},		
		{0, 17, 18, 19, 19},
		{0, 17, 18, 19, 19, 20},
		{0, 0, 17, 0, 17, 0, 17, 0, 17 },
		
		//boffo
		{0, 0},
		{1, 8, 7},
		{1, 5, 6},
		{1, 2, 1},
		{1, 4, 3},
		{0, 9, 10, 0},
		{0, 11, 12, 0},
		{0, 13, 14, 0},
		{0, 15, 16, 0},		
		{0, 17, 18, 19, 19},
		{0, 17, 18, 19, 19, 20},
		{},
		
		//hroller
		{0, 0},
		{},
		{},
		{1, 1},
		{1, 2},
		{},
		{},
		{0, 3, 0},
		{0, 4, 0},
		{0, 5, 6, 7, 7, 7, 8},
		{0, 5, 6, 7, 7, 7, 8, 9},
		{},
		
		//vroller
		{0, 0},
		{1, 2},
		{1, 1},
		{},
		{},
		{0, 3, 0},
		{0, 4, 0},
		{},
		{},		
		{0, 5, 6, 7, 7, 7, 8},
		{0, 5, 6, 7, 7, 7, 8, 9},
		{},
		
		//ehroller
		{0, 0},
		{},
		{},
		{1, 1},
		{1, 2},
		{},
		{},
		{0, 3, 0},
		{0, 4, 0},
		{0, 6, 7, 6, 7, 8},
		{0, 6, 7, 6, 7, 8, 9},
		{0, 5, 0, 5, 0, 5, 0},
		
		//evroller
		{0, 0},
		{1, 2},
		{1, 1},
		{},
		{},
		{0, 3, 0},
		{0, 4, 0},
		{},
		{},
		{0, 6, 7, 8},
		{0, 6, 7, 8, 9},
		{0, 5, 3, 5, 3, 5, 3},
	};
		
	/**
	 * One sheet per kind at slot kind - 1, cut into 16x16 cells: 7 cells per row for kinds 1 to 3,
	 * 5 per row for kinds 4 to 7 (see draw).
	 */
	private static Image[] images;
	/**
	 * Loaded by draw on the first frame of ascension; freed by releaseAscensionImage or
	 * releaseImages.
	 */
	private static Image ascensionImage;
	
	public int pixelX, pixelY;			// position on the tile map
	private int startRow, startCol;		// initial position
	/**
	 * Set by placeAtStart; update only moves it, by one tile, on a warp tile.
	 */
	public int tileRow, tileCol;
	/**
	 * move sets 6 on one axis; land, die, bump and fall zero both.
	 */
	public int velocityX, velocityY;	// velocity in pixels per frame
	
	public int kind;					// hero, unger, boffo or one of the rollers
										// specifies sprite sheet and animations
	private int state;					// movement / animation state

	/**
	 * frameBase is the index of this kind's idle entry in animFrames. frameStride is 1 for every
	 * kind, so animation id n reads entry frameBase + n. Example: unger has base 13, so id 10
	 * reads entry 23, {0, 17, 18, 19, 19, 20}.
	 */
	private int frameBase, frameStride;
	private byte[] currentFrames;		// array of frames for current animation
	/**
	 * Starts at 1 because byte 0 of an entry is the loop flag; while ascending, climb reuses it as
	 * a 0..5 sway phase.
	 */
	private int frameIndex;				// current frame within currentFrames
	private int animId;			// current animation id
	/**
	 * While set, updateAnim holds the idle pose instead of stepping frames.
	 */
	private boolean idle;				// should the player idly wait?
	public boolean active;
	/**
	 * Shared by updateAnim and climb, which both step at most once per 100 ms.
	 */
	private long lastFrameTime;
	private long idleStartTime;
	/**
	 * Milliseconds the idle pose is held before idle animation 0 plays once.
	 */
	private int idleDelay;
	
	private int stepCount;				// climb steps taken on the current frame
	
	/**
	 * Only cleared in this class; land copies a true value into scored when the actor is the hero.
	 */
	public boolean pendingScore;
	
	/**
	 * Static, so it is shared by all actors; land sets it and nothing here clears it.
	 */
	public static boolean scored = false;
	
	public static void init(){
		
		try{
			// Creates empty slots only; loadImage fills them on demand.
			images = new Image[7];
		}
		catch(Exception e){}
		
		// Must run before any placeAtStart, since startIdle draws idle delays from it.
		random = new Random();
	}
	
	public static void releaseAscensionImage(){
		ascensionImage = null;
		System.gc();
	}
	
	public static void releaseImages(){
		// Starts at 1, so the hero sheet in slot 0 stays loaded.
		for(int i = 1; i < 7;i++){
			images[i] = null;
		}
		ascensionImage = null;
		System.gc();
	}
	
	/**
	 * Kind is 1..7, stored at slot kind - 1. A failed load leaves the slot null, and
	 * drawing then skips that actor.
	 */
	public static void loadImage(int kind){
		try{
			switch(kind){
				case 1:
					// Loads only into an empty slot, so repeated calls for a kind do no extra
					// work.
					if( images[kind - 1] == null ){
						images[kind - 1] = Image.createImage("/hero.png");
					}
				break;
				
				case 2:
					if( images[kind - 1] == null ){
						images[kind - 1] = Image.createImage("/unger.png");
					}
				
				break;
				
				case 3:
					if( images[kind - 1] == null ){
						images[kind - 1] = Image.createImage("/boffo.png");
					}
				break;
				case 4:
					if( images[kind - 1] == null ){
						images[kind - 1] = Image.createImage("/hroller.png");
					}
				break;
				case 5:
					if( images[kind - 1] == null ){
						images[kind - 1] = Image.createImage("/vroller.png");
					}
				break;
				case 6:
					if( images[kind - 1] == null ){
						images[kind - 1] = Image.createImage("/ehroller.png");
					}
				break;
				case 7:
					if( images[kind - 1] == null ){
						images[kind - 1] = Image.createImage("/evroller.png");
					}
				break;
			}
		}
		catch(Exception e){}
	}
	
	/**
	 * Records start tile and kind and picks the kind's animation block; position, state and active
	 * stay unset until placeAtStart.
	 */
	public Actor(int row, int column, int kind){
		
		this.startRow = row;
		this.startCol = column;		
		this.kind = kind;
		pendingScore = false;
		switch(this.kind){
			case 1: //hero
				// Bases follow the table layout: the hero block has 13 entries (ids 0 to 12) and
				// each later block has 12, so the bases are 0, 13, 25, 37, 49, 61, 73.
				frameBase = 0;
				frameStride = 1;
			break;
			case 2: //unger	
				frameBase = 13;
				frameStride = 1;
			break;
			case 3: //boffo	
				frameBase = 25;
				frameStride = 1;
			break;
			case 4: //hroller	
				frameBase = 37;
				frameStride = 1;
			break;
			case 5: //vroller	
				frameBase = 49;
				frameStride = 1;
			break;
			case 6: //ehroller	
				frameBase = 61;
				frameStride = 1;		
			break;
			case 7: //evroller	
				frameBase = 73;
				frameStride = 1;
			break;
		}
		
	}
	
	public final void placeAtStart(){
		
		// Puts the actor back on its start tile, stopped, active and idle.
		tileRow = startRow;
		tileCol = startCol;

		// tileCol steps horizontally and tileRow vertically, 16 pixels per tile. For example,
		// tileCol = 3 puts pixelX at 48.
		pixelX = tileCol * 16;
		pixelY = tileRow * 16;

		
		velocityX = 0;
		
		velocityY = 0;
		
		lastFrameTime = System.currentTimeMillis();
		
		state = 0;//IDLE;
		active = true;
		
		startIdle();
	}
	
	public final void setStartPosition(int row, int col){
		startRow = row;
		startCol = col;
	}
	
	public final void setKind(int k){
		
		kind = k; 
		
		// Only kinds 4 to 7 change the animation block; any other value changes kind but keeps the
		// old frameBase.
		switch(kind){
			case 4: //hroller	
				frameBase = 37;
				frameStride = 1;
			break;
			case 5: //vroller	
				frameBase = 49;
				frameStride = 1;
			break;
			case 6: //ehroller	
				frameBase = 61;
				frameStride = 1;	
				
				
				
			break;
			case 7: //evroller
				frameBase = 73;
				frameStride = 1;
			break;
		}
	}
	
	public final boolean isMoving(){
		
		return !(velocityX == 0 && velocityY == 0);
	}
	
	public final boolean isIdle(){
		
		// An inactive actor counts as idle in any state.
		return (state == 0/*IDLE*/ || !active);
	}
	
	public final boolean isFallen(){
		
		return (state == 6);
	}

	public final boolean isAscending(){
		
		return (state == 8/*ASCENDING*/);
	}
	
	public final boolean isHurt(){
		
		return (state == 7/*HURT*/);
	}
	
	
	/**
	 * Id 0 keeps the currentFrames that startIdle set, so it replays the idle entry; any other id
	 * selects entry frameBase + frameStride + id - 1. Clearing idle lets updateAnim step it.
	 */
	private void playAnim(int id){
		
		animId = id;

		if(animId != 0/*IDLE*/){
			currentFrames = animFrames[frameBase + frameStride + animId - 1];
		}
		frameIndex = 1;
		idle = false;

		lastFrameTime = System.currentTimeMillis();
	}

	private void updateAnim(){
		
		// Steps only after more than 100 ms, so animation speed does not depend on how often
		// update is called.
		if(!idle && System.currentTimeMillis() - lastFrameTime > 100 /*miliseconds*/){
			
			if(frameIndex < currentFrames.length - 1){
				frameIndex++;
		
			}else if(currentFrames[0] == 1){  // the animation repeats
				frameIndex = 1;
			}else if(currentFrames[0] == 0){  // the animation does not repeat
				
				
				// animation finished, now what?
				
				if(state == 3){
					// Landing animation done, so the actor returns to idle.
					state = 0;/*IDLE*/
				}
				else if(state == 4/*DYING*/){
					// The hero starts the ascension climb: it shifts 8 pixels left, and its sheet
					// is freed because draw uses the ascension image from now on.
					if(kind == 1){
						state = 8;//ASCENDING;
						frameIndex = 0;	
						pixelX -= 8;
						stepCount = 0;
						if( images[0] != null ){
							images[0] = null;
							System.gc();
						}						
						
					}
					else if(animId == 10){
						// Non-hero deaths with animation 10 end in state 6 (isFallen); any other
						// death ends in state 5, which update and draw skip.
						state = 6;
					}
					else{
						state = 5;
					}
				}
				else if(state == 7 /*HURT*/){
					// Ends the fall sequence: state 5 and inactive.
					state = 5;
					active = false;
				}
				
				// Dying actors are already inactive, so only active actors return to the idle
				// pose. Example: idle entry {0, 0} ends on its first step, so the idle pose
				// restarts with a new delay.
				if(active){
					startIdle();
				}
			}
			lastFrameTime = System.currentTimeMillis();
		}
	}
	
	/**
	 * Rises one pixel per 100 ms and sways: phases 0..5 add -1, -2, -1, +1, +2, +1 to x, and each
	 * phase lasts 4 steps. A full sway takes 24 steps, rises 24 pixels and ends with no net
	 * horizontal shift.
	 */
	private void climb(){
		if(System.currentTimeMillis() - lastFrameTime > 100 /*miliseconds*/){
			
			pixelY--;
			switch(frameIndex){
				case 0: pixelX--; break;
				case 1: pixelX-=2; break;
				case 2: pixelX--; break;
				case 3: pixelX++; break;
				case 4: pixelX+=2; break;
				case 5: pixelX++; break;
			}
			
			stepCount++;
			if(stepCount == 4){
				frameIndex++;
				if(frameIndex == 6){
					frameIndex = 0;
				}
				stepCount = 0;
			}
			lastFrameTime = System.currentTimeMillis();
		}
	}

	/**
	 * Shows the kind's idle entry without stepping it and picks the wait before the next idle
	 * animation.
	 */
	private void startIdle(){
	
		currentFrames = animFrames[frameBase];
		frameIndex = 1;
		idle = true;
		idleStartTime = System.currentTimeMillis();
		// nextInt() % 20 lies in -19..19, so the delay ranges from 5000 to 9750 ms. Example: a
		// remainder of -7 gives 5000 + 7 * 250 = 6750 ms.
		idleDelay = 5000 + Math.abs(random.nextInt() % 20) * 250;
	}
	
	/**
	 * Ignored while inactive or hurt. Kinds 4 and 6 accept only LEFT and RIGHT, kinds 5 and 7 only
	 * UP and DOWN; an accepted direction sets 6 pixels per update and animation 1 to 4.
	 */
	public final void move(int dir){	
		
		if(!active || isHurt())
			return;
		
		switch(dir){
			case Canvas.UP:
				if(kind != 4 && kind != 6)	// hroller
				{
					velocityX = 0; velocityY = -6;
					state = 1;/*STARTED_MOVING*/
					playAnim(1);
				}
			break;
			case Canvas.DOWN:
				if(kind != 4 && kind != 6)	// hroller	
				{
					velocityX = 0; velocityY = 6;
					state = 1;/*STARTED_MOVING*/
					playAnim(2);
				}
			break;
			case Canvas.LEFT:
				if(kind != 5 && kind != 7)	// vroller	
				{
					velocityX = -6; velocityY = 0;
					state = 1;/*STARTED_MOVING*/
					playAnim(3);
				}
			break;
			case Canvas.RIGHT:
				if(kind != 5 && kind != 7)	// vroller	
				{
					velocityX = 6; velocityY = 0;
					state = 1;/*STARTED_MOVING*/
					playAnim(4);
				}
			break;
		}
	}

	/**
	 * Sets the moving state without touching velocity or animation.
	 */
	public final void startMoving(){	
		 
			 state = 1;/*STARTED_MOVING*/
	}

	public final void startWaiting(){
		state = 2;/*WAITING*/
	}
	
	public final boolean isWaiting(){
		
		return (state == 2/*WAITING*/);
	}
		
	/**
	 * Chooses the landing animation from the direction of travel, checking horizontal first, and
	 * must do so before velocity is zeroed. State 3 becomes idle when that animation ends.
	 */
	public final void land(){
		
		if(velocityX < 0){
			playAnim(7);
		}
		else if(velocityX > 0){
			playAnim(8);
		}
		else if(velocityY < 0){
			playAnim(5);
		}
		else if(velocityY > 0){
			playAnim(6);
		}
		
		velocityY = 0; velocityX = 0;
		state = 3;
		
		if( kind == 1 && pendingScore ){
			scored = true;			
		}
		pendingScore = false;
	}

	/**
	 * type is an animation id. For non-hero kinds, type 10 ends in state 6 and any other type in
	 * state 5; the hero always ascends.
	 */
	public final void die(int type){
	
		velocityY = 0; velocityX = 0;
		state = 4/*DYING*/;
		// Clearing active blocks move and stops updateAnim from restarting the idle pose.
		active = false;
		
		playAnim(type);
	}

	/**
	 * Stops motion and plays animation 11 without changing state.
	 */
	public final void bump(){
		
		velocityY = 0; velocityX = 0;
		playAnim(11);
	}

	/**
	 * Plays animation 12 in the hurt state; move is ignored until it ends in state 5.
	 */
	public final void fall(){
	
		velocityY = 0; velocityX = 0;
		state = 7/*HURT*/;
		playAnim(12);
	}
	
	/**
	 * States: 0 idle, 1 moving, 2 waiting, 3 landed, 4 dying, 5 (no update or drawing), 6 fallen,
	 * 7 hurt, 8 ascending. Ascending runs only climb; the other states step the animation first,
	 * then act by state.
	 */
	public final void update(int behaviour /*Tile behaviour*/ ){
		
		if(state == 8){	// ASCENDING
			climb();
			return;
		}
		
		if(state == 5){
			return;
		}
				
		updateAnim();
		
		switch(state){
			case 0: /*IDLE*/
				// After idleDelay in the idle pose, play the idle animation once; updateAnim then
				// restarts the pose with a fresh delay.
				if(idle && System.currentTimeMillis() - idleStartTime >= idleDelay){
					playAnim(0);
				}
			break;
			case 1: /*STARTED_MOVING*/
				
				pixelX += velocityX; pixelY += velocityY;
				
					// Behaviour 3 snaps the actor onto the next tile in its direction of travel.
					// Example: tileCol 3 moving right becomes 4, so pixelX becomes 64.
					if(behaviour == 3){
						// warps to a new tile
						// must be calculated according to the player's direction
						if(velocityX < 0){
							tileCol--;
						}
						else if(velocityX > 0){
							tileCol++;
						}
						else if(velocityY < 0){
							tileRow--;
						}
						else if(velocityY > 0){
							tileRow++;
						}
						pixelX = tileCol * 16;
						pixelY = tileRow * 16;		
					}		
				
			break;
			case 3:
				if(idle){
					state = 0/*IDLE*/;
					lastFrameTime = System.currentTimeMillis();
				}
			break;
			case 4: // DYING
			break;
		}
	}
	
	public final void draw(Graphics g, int offsetX, int offsetY){
		
		if(state == 8 /*ASCENDING*/){
			
			if(ascensionImage == null){
				try{
					// Frees the hero sheet before loading the ascension image.
					if( images[0] != null ){
						images[0] = null;
						System.gc();
					}
					ascensionImage = Image.createImage("/ascension.png");
				}
				catch(Exception e){}
			}
			int x = offsetX + pixelX;
			int y = offsetY + pixelY;
			
			if( ascensionImage != null ){
				g.drawImage(ascensionImage, x, y, Graphics.TOP|Graphics.LEFT);
			}
			// Once the image is more than 16 pixels above the view top, state 5 stops all drawing.
			if( y < -16 ){
				state = 5;
			}
		}
		else if(state != 5){
			
			int x = offsetX + pixelX;
			int y = offsetY + pixelY;

			byte frame = currentFrames[frameIndex];
			int srcX = -1, srcY = -1;
			
			// Cells run left to right, 7 per row. Example: frame 9 gives srcX 32, srcY 16.
			if(kind == 1 || kind == 2 || kind == 3){
				// tweek the frame here if needed
				srcX = (frame % 7) * 16;
				srcY = (frame / 7) * 16;
				
			}
			else if(kind == 4 || kind == 5 || kind == 6 || kind == 7){
				// tweek the frame here if needed
				srcX = (frame % 5) * 16;
				srcY = (frame / 5) * 16;				
			}
			
			if(srcX != -1 && srcY != -1){
				
				// Clipping to 16x16 at the actor and drawing the whole sheet shifted by the cell
				// offset shows only that cell; the clip is left set on g.
				g.setClip(x, y, 16, 16);			
				if( images != null && images[kind-1] != null ){
					g.drawImage(images[kind-1], x - srcX , y - srcY, Graphics.TOP|Graphics.LEFT);
				}
			}
			
		}
	}

	/**
	 * Draws the top-left 16x16 cell of the kind's sheet at x, y, without needing any instance.
	 */
	public static void drawFrame(Graphics g, int kind, int x, int y){
		
			if( images != null && images[kind - 1] != null ){
				g.setClip(x, y, 16, 16);
				g.drawImage(images[kind-1], x, y , Graphics.TOP|Graphics.LEFT);
			}
	}
}
