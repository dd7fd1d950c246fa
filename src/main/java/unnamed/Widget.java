package unnamed;

public class Widget
{
	public int x ,y, width, height, anchor;

	public boolean selectable;
	
	public Widget(int x, int y, int width, int height, int anchor)
	{
		// Create a new widget
		this.x=x;
		this.y=y;
		this.width=width;
		this.height=height;
		this.anchor=anchor;
		this.selectable=false;
	}
	
	public void paint(SpriteRenderer renderer)
	{
		
	}

	public void onKey(int key)
	{
		
	}
	
	public final int getStart()
	{
		// Start uses y, height and anchor through anchorX. getEnd is always start plus height.
		return Screen2.anchorX(this.y, this.height, this.anchor);
	}
	public final int getEnd()
	{
		return Screen2.anchorX(this.y, this.height, this.anchor)+this.height;
	}
}
