package unnamed;

public class Widget
{
	public int x ,y, width, height, gap;

	public boolean selected;
	
	public Widget(int x, int y, int width, int height, int gap)
	{
		// Create a new widget
		this.x=x;
		this.y=y;
		this.width=width;
		this.height=height;
		this.gap=gap;
		this.selected=false;
	}
	
	public void paint(SpriteRenderer renderer)
	{
		
	}

	public void onKey(int key)
	{
		
	}
	
	public final int getStart()
	{
		// Start uses y, height and gap through anchorX. getEnd is always start plus height.
		return Screen2.anchorX(this.y, this.height, this.gap);
	}
	public final int getEnd()
	{
		return Screen2.anchorX(this.y, this.height, this.gap)+this.height;
	}
}
