package unnamed;

/**
 * Animation data parsed from the text format "aedit" 2.2; each animation is a list of frame
 * groups, and each group is a list of sprite parts.
 */
public final class Animation {

	private short frames[][][][];
	private String names[];
	private short speeds[];
	private short groupLengths[][];
	private short frameMap[][];
	/**
	 * Maps the combined transform bits (bit0 rotate 90, bit1 rotate 180, bit2 mirror) to the index
	 * that drawFrameRotated expects.
	 */
	private static final int frameOrder[] = { 0, 5, 3, 6, 2, 7, 1, 4 };

	public Animation(int frameId, int startFrameId) {
		byte[] data = ResourceManager.readBytes(frameId);
		parse(data, startFrameId);
	} //end of constructor Animation

	/**
	 * Returns -1 for a bad animation id, -2 for a bad group index, and 0 on success.
	 */
	private int drawFrame(SpriteRenderer s, int animationId, int frameNo, int x, int y, int flipFlag) {
		if (animationId < 0 || animationId >= frames.length) {
			return -1;
		} //end of if
		if (frameNo < 0 || frameNo >= frames[animationId].length) {
			return -2;
		} //end of if
		short q[][] = frames[animationId][frameNo];
		for (int i = 0; i < q.length; i++) {
			short w[] = q[i];
			int frameHandle = w[0];
			int frameX = w[1];
			int frameY = w[2];
			int frameTransform = w[3];
			int frameWidth = SpriteRenderer.getFrameWidth(frameHandle);
			int frameHeight = SpriteRenderer.getFrameHeight(frameHandle);
			if ((frameTransform & 1) != 0) //0x01 rotated 90 degrees: width and height swap
			{
				int frameTmp = frameWidth;
				frameWidth = frameHeight;
				frameHeight = frameTmp;
			} //end of if
			int farCornerX = frameX + frameWidth;
			int farCornerY = frameY + frameHeight;
			// Both corners are transformed and the smaller coordinates are taken as the top-left,
			// because a flip can swap which corner is the near one.
			int currentCornerX = transformX(frameX, frameY, flipFlag);
			int currentCornerY = transformY(frameX, frameY, flipFlag);
			int farCornerTransformedX = transformX(farCornerX, farCornerY, flipFlag);
			int farCornerTransformedY = transformY(farCornerX, farCornerY, flipFlag);
			int actualX;
			if (currentCornerX < farCornerTransformedX) {
				actualX = currentCornerX;
			} else {
				actualX = farCornerTransformedX;
			}
			int actualY;
			if (currentCornerY < farCornerTransformedY) {
				actualY = currentCornerY;
			} else {
				actualY = farCornerTransformedY;
			}
			// Sprite parts are drawn relative to x, y; the part's own transform is combined with
			// the caller's flip.
			frameTransform = combineFlip(frameTransform, flipFlag);
			s.drawFrameRotated(frameHandle, x + actualX, y + actualY, 0, frameOrder[frameTransform]);
		} //end of for
		return 0;
	} //end of method drawFrame

	/**
	 * Picks the group shown at gameTime; time loops over duration(), and negative times wrap
	 * forward.
	 */
	private int frameFor(int animationId, int gameTime) {
		if (animationId < 0 || animationId >= frames.length) {
			return -1;
		} //end of if
		// A zero speed or an empty frame map makes this zero, and the modulo then throws
		// ArithmeticException.
		int interleave = duration(animationId);
		int gameRightNow = gameTime % interleave;
		if (gameRightNow < 0) {
			gameRightNow += interleave;
		} //end of if
		// Each slot lasts speeds ms; speed 100 with time 250 gives slot 2.
		int ret = frameMap[animationId][gameRightNow / speeds[animationId]];
		return ret;
	} //end of method frameFor

	public final int draw(SpriteRenderer s, int animationId, int gameTime, int x, int y, int flipFlag) {
	if (animationId < 0 || animationId >= frames.length) {
			return -1;
		} //end of if
		int frameRet = frameFor(animationId, gameTime);
		int ret = drawFrame(s, animationId, frameRet, x, y, flipFlag);
		return ret;
	} //end of method draw

	/**
	 * Loop length in ms, equal to speed times the total count of group slots.
	 */
	public final int duration(int animationId) {
	if (animationId < 0 || animationId >= frames.length) {
			return -1;
		} //end of if
		int ret = speeds[animationId] * frameMap[animationId].length;
		return ret;
	} //end of method duration

	/**
	 * Fails with a RuntimeException on any format or version mismatch; truncated data surfaces as
	 * the index-out-of-bounds message.
	 */
	private void parse(byte[] data, int startFrameId) {
		// Cursor pair: [0] is the read position and [1] the end of the current token.
		int[] cursor = {0, 0};
		try {
			String fileHeader = readToken(data, cursor);
			int preambleOk = fileHeader.compareTo("aedit");
			if (preambleOk != 0) {
				throw new RuntimeException("Incorrect animation data format: not an aedit resource file");
			} //end of if

			int dataVersionMajor = readInt(data, cursor);
			int dataVersionMinor = readInt(data, cursor);
			int dataVersionPatch = readInt(data, cursor);
			if (2 != dataVersionMajor || 2 != dataVersionMinor) {
				throw new RuntimeException("Incompatible animation data version " + dataVersionMajor + "." + dataVersionMinor + "." + dataVersionPatch + ", expected " + 2 + "." + 2 + ".X");
			} //end of if

			int animationsTotal = readInt(data, cursor);
			// dataVersionPatch is reused as the animation index from here on
			dataVersionPatch = 0;
			frames = new short[animationsTotal][][][];
			this.names = new String[frames.length];
			speeds = new short[frames.length];
			groupLengths = new short[frames.length][];
			frameMap = new short[frames.length][];
			while (dataVersionPatch < frames.length) {
				names[dataVersionPatch] = readToken(data, cursor);
				int speed = readInt(data, cursor);
				speeds[dataVersionPatch] = (short)speed;
				int widthCount = readInt(data, cursor);
				frames[dataVersionPatch] = new short[widthCount][][];
				groupLengths[dataVersionPatch] = new short[frames[dataVersionPatch].length];
				int groupFramesCount = 0;
				for (int i = 0; i < frames[dataVersionPatch].length; i++) {
					int tmp2 = readInt(data, cursor);
					// The group length says how many time slots this group occupies, not how many
					// parts it has.
					groupLengths[dataVersionPatch][i] = (short)tmp2;
					groupFramesCount += groupLengths[dataVersionPatch][i];
					int groupLength = readInt(data, cursor);
					frames[dataVersionPatch][i] = new short[groupLength][4];
					for (int k = 0; k < frames[dataVersionPatch][i].length; k++) {
						short s[] = frames[dataVersionPatch][i][k];
						// Frame handles are stored relative to the file, so startFrameId turns
						// them into global handles.
						s[0] = (short)(readInt(data, cursor) + startFrameId);				
						s[1] = (short)(readInt(data, cursor));
						s[2] = (short)(readInt(data, cursor));
						s[3] = (short)(readInt(data, cursor));
					} //end of for
				} //end of for
				frameMap[dataVersionPatch] = new short[groupFramesCount];
				int prevFrame;
				// skip leading groups with zero length
				for (prevFrame = 0; prevFrame < groupLengths[dataVersionPatch].length && 0 == groupLengths[dataVersionPatch][prevFrame]; ++prevFrame) {
				} //end of for
				int aliasGrpNumber = prevFrame;
				int aliasPosInGrp = 0;
				prevFrame = 0;
				// Expands group lengths into one entry per slot; lengths {2,0,1} give the frame
				// map {0,0,2}.
				while (prevFrame < groupFramesCount) {
					frameMap[dataVersionPatch][prevFrame] = (short)aliasGrpNumber;
					++aliasPosInGrp;
					if (aliasPosInGrp >= groupLengths[dataVersionPatch][aliasGrpNumber]) {
						do {
							++aliasGrpNumber;
						} while (aliasGrpNumber < groupLengths[dataVersionPatch].length && 0 == groupLengths[dataVersionPatch][aliasGrpNumber]);
						aliasPosInGrp = 0;
					} //end of if
					++prevFrame;
				} //end of while
				++dataVersionPatch;
			} //end of while
		} catch (IndexOutOfBoundsException e) {
			throw new RuntimeException("Incorrect animation data format: Index out of bounds");
		} catch (NumberFormatException e) {
			throw new RuntimeException("Incorrect animation data format: Number format exception");
		} //end of try-catch
	} //end of method parse

	private String readToken(byte[] data, int[] cursor) {
		String s;
		int state = 0;
		while (cursor[0] < data.length) {
			if (!isSpace(data, cursor[0])) {
				break;
			} //end of if
			cursor[0] += 1;
		} //end of while
		// 34 is a double quote, so quoted tokens may hold spaces; the closing quote is skipped by
		// the +1 below.
		if (34 == data[cursor[0]]) {
			state = 1;
			cursor[0] += 1;
		} //end of if
		cursor[1] = cursor[0];
		if (0 != state) {
			while (cursor[1] < data.length && data[cursor[1]] != 34) {
				cursor[1] += 1;
			} //end of while
		} else {
			while (cursor[1] < data.length && !isSpace(data, cursor[1])) {
				cursor[1] += 1;
			} //end of while
		} //end of if
		s = new String(data, cursor[0], cursor[1] - cursor[0]);
		cursor[0] = cursor[1] + 1;
		return s;
	} //end of method readToken

	private int readInt(byte[] data, int[] cursor) throws NumberFormatException {
		while (cursor[0] < data.length) {
			if (!isSpace(data, cursor[0])) {
				break;
			} //end of if
			cursor[0] += 1;
		} //end of while
		cursor[1] = cursor[0];
		while (cursor[1] < data.length && isNumberChar(data, cursor[1])) {
			cursor[1] += 1;
		} //end of while
		int i = 0;
		int j = 1;
		// Parses right to left, so a minus sign anywhere flips the sign of the digits read after
		// it; "-12" gives -12.
		for (int k = cursor[1] - 1; k >= cursor[0]; k--) {
			if (45 == data[k]) {
				i *= -1;
			} else {
				i += (data[k] - 48) * j;
				j *= 10;
			} //end of if
		} //end of for
		cursor[0] = cursor[1] + 1;
		return i;
	} //end of method readInt

	private static boolean isNumberChar(byte[] v, int n) {
		if (v[n] >= 48 && v[n] <= 57 || 45 == v[n]) {
			return true;
		} //end of if
		return false;
	} //end of method isNumberChar

	private static boolean isSpace(byte[] v, int n) {
		// Every byte up to 32, control characters included, counts as whitespace.
		if (v[n] <= 32) {
			return true;
		} //end of if
		return false;
	} //end of method isSpace


	/**
	 * Applies flip after transform base; mirroring reverses the direction of the rotation.
	 */
	private static int combineFlip(int base, int flip) {
		int turns = (base & 3);
		boolean mirror = (((base ^ flip) & 4) != 0);
		if ((flip & 4) != 0) {
			turns = -turns;
		} //end of if
		turns += (flip & 3);
		return turns & 3 | (mirror ? 4 : 0);
	} //end of method combineFlip

	private static int transformX(int x, int y, int flip) {
		int originX = x;
		int originY = y;
		if ((flip & 4) != 0) {
			originX = -originX;
		} //end of if
		if ((flip & 2) != 0) {
			originX = -originX;
			originY = -originY;
		} //end of if
		if ((flip & 1) != 0) {
			originX = -originY;
		} //end of if
		return originX;
	} //end of method transformX

	private static int transformY(int x, int y, int flip) {
		int originX = x;
		int originY = y;
		if ((flip & 4) != 0) {
			originX = -originX;
		} //end of if
		if ((flip & 2) != 0) {
			originX = -originX;
			originY = -originY;
		} //end of if
		if ((flip & 1) != 0) {
			originY = originX;
		} //end of if
		return originY;
	} //end of method transformY

}
