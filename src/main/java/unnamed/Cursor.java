package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Cursor
{
	/**
	 * col and row are the target cell. pixelX and pixelY glide toward it in step().
	 */
	public int pixelX, pixelY, homeCol, col, homeRow, row, moveDir, toggle, blinkTimer;
	public boolean visible;
	
	public int selectionFrame;
	public int frameTicks=4;
	
	/**
	 * Create a new cursor.
	 * @param type The type of the cursor.
	 * @param col The initial column of this cursor.
	 * @param row The initial row of this cursor.
	 */
	public Cursor(int type, int col, int row)
	{
		Integer.toString(type+1);
		
		// Copy coordinates to the cursor
		this.homeCol=col;
		this.col=col;
		this.homeRow=row;
		this.row=row;
		
		// Calculate pixel coordinates of this cursor
		this.pixelX=getTargetX();
		this.pixelY=getTargetY();
		this.moveDir=1;
		this.toggle=0;
		this.selectionFrame=-1;
		
		// The cursor is initially visible
		this.visible=true;
	}
	
	/**
	 * Returns 1 to 8 for the direction from (a,b) to (c,d). Equal points return 1.
	 */
	private static int directionIndex(int a, int b, int c, int d)
	{
		int n=0;
		if (b==d) n= a<c
			? 5	// Right
			: 1;// Left
		else if (a==c) n=b<d
			? 3	// Down
			: 7;// Up
		else if (a<c) n=b<d
			? 4	// Lower right
			: 6;// Upper right
		else n=b<d
			? 2	// Lower left
			: 8;// Upper left
		
		return n;
	}
	
	public final void step()
	{
		// If this cursor is visible...
		if(this.visible)
		{
			int x, y, movement;
			
			// Toggle arrow appearance
			this.toggle=(this.toggle+1)&1;
			x=getTargetX();
			y=getTargetY();
			// Direction 1 is also the at-rest value.
			this.moveDir=1;
			
			// If this cursor is busy moving...
			if (x!=this.pixelX || y!=this.pixelY)
			{
				// Get the direction to move in
				this.moveDir=directionIndex(this.pixelX, this.pixelY, x, y);
				
				// Calculate the difference in coordinates from the target
				int difference=Screen2.abs(x-this.pixelX);
				int dy=Screen2.abs(y-this.pixelY);
				
				// If the horizontal difference is greater...
				if (difference>dy)
				{
					// If the distance is too big...
					if(difference>4)
					{
						// Move the cursor four pixels
						this.pixelX+=x>this.pixelX ? 4 : -4;

						// Move the cursr vertically the relative distance
						movement=4*dy/difference;
						this.pixelY+=y>this.pixelY ? movement : -movement;
					}
					else
					{
						// Move directly to the target coordinates
						this.pixelX=x;
						this.pixelY=y;
					}
				}
				// Do the same procedure sbove but for vertical difference
				else if(dy>4)
				{
					this.pixelY+=y>this.pixelY ? 4 : -4;
					movement=4*difference/dy;
					this.pixelX+=x>this.pixelX ? movement : -movement;
				}
				else
				{
					// Move to the target coordinates
					this.pixelX=x;
					this.pixelY=y;
				}
			}
		}
	}
	
	/**
	 * Start the selection animation.
	 */
	public final void startSelection()
	{
		// If the animation isn't running...
		if(this.selectionFrame<0)

			// Reset it
			this.selectionFrame=0;
	}
	
	/**
	 * Get whether the animation is done.
	 * @return Whether the animation is done.
	 */
	public final boolean isAnimationDone()
	{
		// 10 frames of 4 draw calls each, so the animation is done after 40 calls.
		return this.selectionFrame>=10;
	}
	
	/**
	 * Stop the selection animation.
	 */
	public final void cancelSelection()
	{
		this.selectionFrame=-1;
	}
	
	/**
	 * Hide the cursor from the screen.
	 */
	public final void hide()
	{
		this.visible=false;
		// Counts down from -461 to -472, drawing frames 461 to 472 (12 frames), then stops at 0.
		this.blinkTimer=-461;
	}
	
	/**
	 * Draw the cursor on the given renderer.
	 * @param renderer The target renderer.
	 * @param current The xurrently selected cursor.
	 * @param scrollX The X scroll offset of the board.
	 * @param scrollY The Y scroll offset of the board.
	 */
	public final void draw(SpriteRenderer renderer, Cursor current, int scrollX, int scrollY)
	{
		// If this is not the currently selected cursor...
		if (current!=this) return;
		int x=this.pixelX, y=this.pixelY-27;
		
		// If this cursor is enable...
		if(this.visible)
		{
			renderer.drawFrame(117+(this.moveDir), x-scrollX, y-scrollY, 3);
			if (this.toggle==0) renderer.drawFrame(117, x-scrollX, y-scrollY, 3);
		}

		// If the blink animation is still running...
		if (this.blinkTimer<0)
		{
			renderer.drawFrame(-this.blinkTimer, x-scrollX, y-scrollY, 3);
			if (blinkTimer==-472) this.blinkTimer=0;
			else this.blinkTimer--;
		}
		
		// If the cursor is running the selection animation...
		if(this.selectionFrame>=0 && getTargetX()==this.pixelX && getTargetY()==this.pixelY && this.selectionFrame<10)
		{
			// Draw the next frame
			renderer.drawFrame(127+this.selectionFrame, this.pixelX-scrollX, this.pixelY-scrollY+13, 33);
			if(--this.frameTicks<=0)
			{
				this.selectionFrame++;
				this.frameTicks=4;
			}
		}
	}
	
	/**
	 * Save the state of the cursor to the given output stream.
	 * @param dos The target stream.
	 */
	public final void save(DataOutputStream dos)
	{
		try
		{
			dos.writeInt(this.selectionFrame);
			dos.writeInt(this.pixelX);
			dos.writeInt(this.pixelY);
			dos.writeInt(this.homeCol);
			dos.writeInt(this.homeRow);
			dos.writeInt(this.col);
			dos.writeInt(this.row);
			dos.writeBoolean(this.visible);
		}
		catch(Exception ex)
		{}
	}
	
	/**
	 * Load this cursor instance from the given state.
	 * @param dis The state to load.
	 */
	public final void load(DataInputStream dis)
	{
		// A read failure leaves the remaining fields at their previous values.
		try
		{
			this.selectionFrame=dis.readInt();
			this.pixelX=dis.readInt();
			this.pixelY=dis.readInt();
			this.homeCol=dis.readInt();
			this.homeRow=dis.readInt();
			this.col=dis.readInt();
			this.row=dis.readInt();
			this.visible=dis.readBoolean();
		}
		catch(Exception ex)
		{
		}
	}
	
	/**
	 * Set the cell coordinates of this cursor.
	 * @param col The new destination column.
	 * @param row The new destination row.
	 */
	public final void setCell(int col, int row)
	{
		this.col=col;
		this.row=row;
	}
	
	/**
	 * Reset the cursor home cell.
	 */
	public final void resetPosition()
	{
		// Only the target changes here. The pixel position follows through step().
		this.setCell(this.homeCol, this.homeRow);
	}
	
	/**
	 * Get the X pixel coordinate of the cell this cursor is over.
	 * @return The X pixel coordinate.
	 */
	public final int getTargetX()
	{
		// Cells are 20 px wide and 10 px high. Column 3 gives 60.
		return this.col*20;
	}

	/**
	 * Get the Y pixel coordinate of the cell this cursor is over.
	 * @return The Y pixel coordinate.
	 */
	public final int getTargetY()
	{
		return this.row*10;
	}
}
