package unnamed;

/**
 * Highscore list of exactly 10 entries, with a scroll bar when fewer rows fit.
 */
public final class Separator extends Widget
{
	/**
	 * Static and shared. Each new Separator overwrites both arrays with the current highscores.
	 */
	public static String[] names=new String[10], scores=new String[10];
	
	public int scrollOffset, visibleRows;
	
	public Separator(int x, int y, int width, int visibleRows)
	{
		// Create a list widget
		super(x, y, width, visibleRows*SpriteRenderer.getFontHeight(3), 20);
		Settings options=GameLogic.instance.settings;
		scrollOffset=0;
		this.visibleRows=Screen2.min(10, visibleRows);
		
		// Copy highscores locally
		for (int i=0; i<10; i++)
		{
			names[i]=options.names[i];
			scores[i]=Integer.toString(options.scores[i]);
		}
	}
	
	public final void paint(SpriteRenderer renderer)
	{
		int rank, indexed;
		int y, h, nameWidth, scoreWidth, dotWidth;
		int dx;
		int font;
		h=SpriteRenderer.getFontHeight(3);
		// Offset that vertically centres the smaller font-1 dots inside a font-3 row.
		dx=(h-SpriteRenderer.getFontHeight(1))/2;
		
		// Get player new score index
		rank=GameLogic.instance.settings.rank;
		
		// Loop through rows to show
		for (int i=0; i<this.visibleRows; i++)
		{
			indexed=i+this.scrollOffset;
			y=this.y+i*h;
			
			// If this is the newly added score...
			if (rank==indexed)

				// Show it with the highlight font
				font=2;
				
			// Otherwise, show it with the normal font.
			else font=3;
			nameWidth=SpriteRenderer.stringWidth(font, names[indexed]);
			scoreWidth=SpriteRenderer.stringWidth(font, scores[indexed]);
			dotWidth=SpriteRenderer.stringWidth(1, ".");
			renderer.setFont(1);
			// A dot leader fills the gap between the name's end and the right-aligned score.
			for (int j=this.x+nameWidth; j<this.x+this.width-scoreWidth; j+=dotWidth) renderer.drawText(".",j, y+dx, 20);
			
			renderer.setFont(font);
			// Matching names are swapped for string 101 in the shared array, so the change
			// persists for later paints.
			if (names[indexed].startsWith("You") || names[indexed].startsWith("Voc") || names[indexed].startsWith("T")) names[indexed]=Strings.getString(101);
			renderer.drawText(names[indexed], this.x, y, 20);
			renderer.drawText(scores[indexed], this.x+this.width-scoreWidth, y, 20);
		}
		// The scroll bar appears only when not all 10 rows fit.
		if (this.visibleRows<10) Screen2.drawBar(renderer, this.x+this.width+1, this.y, this.height, this.scrollOffset, this.visibleRows, 10);
	}
	
	public final void onKey(int key)
	{
		// If we can scroll down and select one...
		if (Screen2.isDownKey(key))
		{
			// Offset stops at 10-visibleRows, so the last shown index is at most 9.
			if (this.scrollOffset+this.visibleRows<10) this.scrollOffset++;
			return;
		}
		// If we can scroll up and select one...
		else if (Screen2.isUpKey(key) && this.scrollOffset>0)

			// Do it
			this.scrollOffset--;
	}
	
}
