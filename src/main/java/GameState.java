/*
 * Runs a brick-breaking game on an 11-column by 25-row tile board, where each cell is 100 units
 * wide and 50 tall, with up to five balls, a paddle and one falling powerup. setActive prepares a
 * new or resumed game and sets the paddle step that tick relies on. Each tick moves the paddle,
 * calls loadLevel to unpack the next shapeTable entry once no breakable cells remain, advances gun
 * shots in settle, and then either moves balls and the powerup or steps the countdown held in
 * stage. moveBall probes cells through isBlocked, which breaks bricks, adds score and may start a
 * powerup through dropPowerup. save and load write and read the same fields in the same order, and
 * encodeState turns the progress counters into a chained text code.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

final class GameState
{
  //each shape is packed in 4-bit cells (high nibble first), one array per column
  private static final byte[][][] shapeTable = {
    {{0, 2, 69, 103, -128}, {0, 2, 69, 103, -128}, {0, 2, 69, 103, -128},
     {0, 2, 69, 103, -128}, {0, 2, 69, 103, -128}, {0, 2, 69, 103, -128}, {0, 2, 69, 103, -128},
     {0, 2, 69, 103, -128}, {0, 2, 69, 103, -128}, {0, 2, 69, 103, -128}, {0, 2, 69, 103, -128}},
    {{4, 68, 0, 68, 0, 32}, {0, 0, 68, 0, 0, 32}, {4, 68, 0, 0, 0, 32}, {0, 0, 0, 0, 0, 32},
     {0, 68, 64, 0, 0, 32}, {4, 0, 4, 0, 0, 32}, {0, 68, 64, 0, 0, 32}, {0, 0, 0, 0, 0, 32},
     {4, 68, 68, 68, 0, 32}, {4, 0, 4, 0, 0, 32}, {0, 68, 64, 0, 0, 32}},
    {{9, -103, -103, -103, -103, -110}, {0, -120, -120, -120, -120, -126}, {0, 5, 85, 85, 85, 82},
     {0, 0, 119, 119, 119, 114}, {0, 0, 4, 68, 68, 66}, {0, 0, 0, 102, 102, 98}, {0, 0, 0, 10, -86, -94},
     {0, 0, 0, 0, -35, -46}, {0, 0, 0, 0, 12, -62}, {0, 0, 0, 0, 0, -110}, {0, 0, 0, 0, 0, 6}},
    {{-103, -103, -103, -103, -103, -103, -103}, {-103, -103, 0, 0, 0, -103, -103}, {-103, 0, 0, 0, 0, 0, -103},
     {-112, 0, 0, 0, 0, 0, 9}, {0, 3, 48, 0, 3, 51}, {48, 0, 0, 3, 51, 51, 48}, {51, 0, 3, 51, 48, 3, 51},
     {-109, 51, 51, 51, 51, 51, 57}, {-103, 51, 51, 51, 51, 51, -103}, {-103, -103, 51, 51, 51, -103, -103},
     {-103, -103, -103, -103, -103, -103, -103}},
    {{}, {}, {0, 34, 34, 34, 34, 34, 32}, {0, 36, 68, 68, 68, 68, 64},
     {0, 36, 119, 119, 119, 119, 112}, {0, 36, 113, 17, 17, 17, 112}, {0, 36, 119, 119, 119, 119, 112},
     {0, 36, 68, 68, 68, 68, 64}, {0, 34, 34, 34, 34, 34, 32}, {}, {}},
    {{68, -60, 68, -60, 68, 68, -64}, {68, 68, 68, 68, 68, -60, 64}, {-60, 76, 68, -60, -60, 68, 64},
     {44, 68, -60, 76, 44, 76, 64}, {82, -60, 68, -62, 82, -60, 64}, {101, 44, 76, 37, 85, 44, 64},
     {102, 82, -62, 86, 102, 82, -64}, {86, 101, 37, 102, 102, 101, 32}, {102, 86, 86, 102, 86, 102, 80},
     {86, 102, 102, 86, 102, 101, 96}, {102, 86, 86, 102, 101, 102, 96}},
    {{-48}, {0, 0, 0, 32}, {0, 0, 2, 98}, {0, 0, 38, -90, 32}, {0, 2, 106, 74, 98}, {0, 38, -92, 20, -90, 32},
     {0, 2, 106, 74, 98}, {0, 0, 38, -90, 32}, {0, 0, 2, 98}, {0, 0, 0, 32}, {-48}},
    {{}, {0, 4, 66, 34, 34}, {0, 68, 36, 68, 68, 32, 2}, {0, -28, 36, 51, 51, 34, 34, 32},
     {0, -28, 35, 68, 68, 35, 66}, {0, 14, 66, 34, 34, 67, 68, 64}, {0, 68, 67, 68, 68, 67, 68},
     {0, -28, 66, 51, 51, 62, -32}, {0, 36, 36, 68, 78, -32}, {0, 34, -18, -18, -32}, {0, 34, 32}},
    {{16, -112, -80, 80, -96, -32}, {7, 4, 1, 6, 4}, {-128, -112, -80, 80, -96, -32}, {7, 1, 13, 6, 4},
     {-128, -112, -80, 80, 16, -32}, {1, 4, 13, 6, 4}, {-128, -112, -80, 16, -96, -32}, {7, 4, 13, 6, 4},
     {-128, -112, 16, 80, -96, -32}, {7, 4, 13, 6, 1}, {-128, -112, -80, 80, -96, -32}},
    {{64, 0, 102, 102, 102, 106, 112}, {64, 0, -86, -86, -86, -86, 112}, {64, 0, 119, 119, 119, 119, 112},
     {64, 0, 17, 17, 17, 17, 16}, {64, 0, 34, 34, 34, 34, 32}, {64, 0, 0, 0, 0, 0, 0},
     {64, 0, 34, 34, 34, 34, 32}, {64, 0, 17, 17, 17, 17, 16}, {64, 0, 119, 119, 119, 119, 112},
     {64, 0, -86, -86, -86, -86, 112}, {64, 0, 102, 102, 102, 106, 112}},
    {{0, 0, -103, -108, -50, 32}, {0, 0, 0, -103, 76, -30, 0, -112}, {0, 2, 34, 0, 12, -30, 0, -112},
     {2, 46, -18, 32, -50, 32, 9, -112}, {46, -20, -52, -30, -30, 0, 9, 64}, {-20, -64, 12, 34, 44, 0, -108, 64},
     {4, 64, 2, -30, -20, 4, 76, -64}, {4, 0, 46, -52, 46, -52, -50, -32}, {4, 2, -20, 0, 2, -18, -30, 32},
     {9, 2, -20, 64, 0, 34, 32}, {9, 2, -20, 68, 73, -103, -112}},
    {{-121, -128}, {-121, -124, -108}, {-121, -124, -108, 86, 80}, {-121, -124, -108, 86, 94, -50},
     {-121, -124, -108, 86, 94, -50, 48}, {-121, -124, -108, 86, 94, -50, 48},
     {-121, -124, -108, 86, 94, -50, 48}, {-121, -124, -108, 86, 94, -50}, {-121, -124, -108, 86, 80},
     {-121, -124, -108}, {-121, -128}},
    {{0, 0, 0, 0, 0, 8, -120}, {0, 0, 4, 0, 0, 8, -120}, {0, 0, 68, 34, 34, 34, 34}, {0, 4, 68, 35, 51, 51, 34},
     {0, 68, 68, 35, 19, 19, 34}, {4, 68, 68, 35, 51, 51, 34}, {0, 68, 68, 35, 19, 19, 34},
     {0, 4, 68, 35, 51, 51, 34}, {3, 51, 68, 34, 34, 34, 34}, {0, 0, 4, 0, 0, 8, -120}, {0, 0, 0, 0, 0, 8, -120}},
    {{}, {}, {0, 0, 0, 0, 0, 1}, {2, 6, 102, 102, 102, 1, -112},
     {32, 37, 85, 85, 86, -47, -112}, {3, 5, 85, 85, 85, -47, -112}, {48, 53, 85, 85, 85, -47, -112},
     {0, 13, -35, -35, -35, 1, -112}, {0, 13, 0, 13, 0, 1}, {0, 13, -35, -48}, {}},
    {{-120, 120, -120, -120, -120, -120, -120, 112}, {-120, -120, -120, -120, 120, -120, -120, -128},
     {120, -127, 17, 24, -120, -127, -121, -128}, {-120, 16, 0, 1, -121, -120, 24, -128},
     {17, 17, 17, 17, 17, 17, 17, 16}, {0, 16, 0, 1, 0, 0, 24, -128}, {17, 17, 17, 17, 17, 17, 17, 16},
     {120, 24, -121, -127, 0, 0, 24, -128}, {-121, -127, -120, -120, 17, 17, -120, -128},
     {-120, -120, -121, -120, -120, -121, -120, 112}, {-121, -120, -120, -120, 120, -120, -121, -128}},
    {{0, 0, 0, 0, 0, 0, 7}, {0, 0, 0, 0, 0, 0, 1, 17}, {0, 6, 102, 102, 102, 96, 1}, {0, 96, 0, 0, 0, 6, 1},
     {6, 0, 102, 102, 96, 6, 1}, {6, 6, 0, 0, 6, 6, 1}, {6, 6, 102, 102, 96, 6, 1}, {6, 0, 0, 0, 6, 6, 1},
     {0, 102, 102, 102, 96, 6, 1}, {0, 0, 0, 0, 0, 0, 1, 17}, {0, 0, 0, 0, 0, 0, 7}},
    {{-35, 109, -35, 34, 45, -42, -48}, {-35, -35, -35, 34, 45, -35, -48}, {-35, -35, 29, -35, -35, 29, -48},
     {109, -47, 17, -35, -47, 17, -48}, {-35, 16, 17, 29, 17, 17, 16}, {-35, 17, 17, 17, 17, 17, 16},
     {-35, 17, 17, 17, 17, 17, 16}, {-35, -47, 17, 17, 17, 17, -48}, {-35, -35, -47, 17, 17, -35, -48},
     {-42, -35, -35, -35, -35, -42, -48}, {-35, -35, -35, -35, 109, -35, -48}},
    {{0, 0, 0, -18, -18, -18, -32}, {0, 0, 14, -18, -103, -98, -18}, {0, 0, -18, -23, 119, 121, -18, -32},
     {0, 0, -18, -105, 51, 55, -98, -32}, {0, 0, -23, 115, 33, 35, 121, -32}, {0, 0, -23, 115, 17, 19, 121, -32},
     {0, 0, -23, 115, 33, 35, 121, -32}, {0, 0, -18, -105, 51, 55, -98, -32},
     {0, 0, -18, -23, 119, 121, -18, -32}, {0, 0, 14, -18, -103, -98, -18}, {0, 0, 0, -18, -18, -18, -32}},
    {{68, 64, -28}, {14, -28, -28}, {4, 20, 78, 64}, {68, 78, -24, -120}, {0, -18, 0, 8, -128},
     {0, 0, 0, 0, -120}, {120, 0, 0, 8, -121, -128}, {-121, -120, -120, -120, -128, -120},
     {0, 120, -120, -121, 0, 120}, {0, 7, 119, 112, 0, 7, -128}, {0, 0, 0, 0, 0, 7, -128}},
    {{}, {}, {0, 0, 2, 34, 34, 34, 33}, {0, 0, 0, -86, -86, -86, -95},
     {0, 0, 0, 9, -103, -103, -95}, {0, 0, 0, 0, 119, 121, -95}, {0, 0, 0, 9, -103, -103, -95},
     {0, 0, 0, -86, -86, -86, -95}, {0, 0, 2, 34, 34, 34, 33}, {}, {}},
    {{-35, 0, 12, 28, -52, -52, -52, -52, 16}, {45, 0, 12, 28, 0, 0, 0, 12, 16},
     {-35, 0, 12, 28, 0, 1, 0, 12, 16}, {-48, 0, 12, 28, 0, 1, 0, 12, 16}, {-35, 0, 12, 28, 0, 1, 0, 12, 16},
     {45, 0, 12, 28, 0, 1, 0, 12, 16}, {-35, 0, 12, 28, 0, 1, 0, 12, 16}, {-48, 0, 12, 28, 0, 1, 0, 12, 16},
     {-35, 0, 12, -52, 0, 1}, {45, 0, 0, 0, 0, 1}, {-35, 0, 0, 0, 0, 1}},
    {{0, 96, 0, 17, 17, 16}, {0, 96, 1, 0, 96, 1}, {0, 6, 102, 102, 0, 1}, {0, 3, 49, 51, 0, 1},
     {0, 48, 0, 17, 49, 16}, {0, 48, 0, 0, 48}, {0, 48, 0, 119, 119, 112}, {0, 3, 51, 51, 0, 7},
     {0, 4, 71, 68, 0, 7}, {0, 64, 7, 0, 64, 7}, {0, 64, 0, 119, 71, 112}}
   };
  
  /**
   * loadLevel picks shapes by cycle modulo this count. When cycle reaches exactly one or two times
   * this count, the ball speed is halved.
   */
  private static final int shapeCount = shapeTable.length;
  /**
   * Holds 64 entries, one for each value of the low 6 bits that encodeChar selects.
   */
  private static final byte[] alphabet = 
    {74,110,102,99,68,105,122,65,55,66,69,104,82,87,78,67,101,80,83,117,
     84,106,72,100,121,85,81,57,97,88,46,56,112,89,107,51,70,120,71,86,103,52,
     77,49,116,118,75,79,109,53,114,73,48,45,50,115,111,54,113,108,90,76,98,119};
  
  //11 columns by 25 rows, tile code in the low 4 bits
  public byte[] board = new byte[275];
  //first 7 count dropped powerups by type, last 7 count caught ones
  private int[] counters = new int[14];
  /**
   * Every update masks score to 20 bits and lives to 8 bits, and save stores the masked values.
   */
  public int score, lives;
  
  //redraw needed, game in progress, level number shown
  public boolean running = false, dirty, showLevel;
  /**
   * paddleX is the paddle's left edge; x runs 0..1100 (11 columns of 100) and y 0..1250 (25 rows
   * of 50). powerupX and powerupType -1 mean no powerup falling; powerupY is its y.
   */
  public int paddleX, mode, powerupX, powerupY, powerupType, powerupSpeed;
  /**
   * ballX -1 marks a free slot; positions are the ball's top-left corner.
   */
  public int[] ballX = new int[5], ballY = new int[5];
  /**
   * These are per-tick steps in board units. moveBall adds them to ballX and ballY.
   */
  private int[] ballDx = new int[5], ballDy = new int[5];
  /**
   * Holds the 1-based level number as text. loadLevel sets it and a resume clears it.
   */
  public String levelText;
  private int accum, seed, ticks;//skipped cells, prng state, tick counter
  private int smashed, shotHits, paddleWidth;//break counters and paddle width
  private int freeCells, bonus, shotsLeft;//breakable cells left, bonus bricks, shots left in gun mode
  private int cycle, difficulty, paddleStep;//level, difficulty, paddle step
  public int stage, speed, powerTimer;//countdown, ball speed, pass-through hits left
  private int checksum, event;//checksum and sound/vibration event of this tick
  public boolean fireRequested;//fire request in gun mode
  /**
   * The sign of steer moves the paddle and chooses the launch direction. A launch sets
   * timingFrames to 20, and level setup and setActive set it to 60.
   */
  public int steer = 0, timingFrames = 0;
  /**
   * Milliseconds at the start of a new game. save, encodeState and load's freshness check all use
   * it.
   */
  private long startTime;
  /**
   * Created in setActive only while the matching Sprites flag is on. tick skips a player that is
   * still null.
   */
  private SoundPlayer soundPlayer = null;
  private VibrationPlayer vibrator = null;
  
  /**
   * Stays true while shot cells (tile 0xF) may be on the board. settle scans the board only while
   * this is set.
   */
  private boolean boardChanged;

  /**
   * A 16-bit linear congruential step, so results lie in 0..65535. For example, seed 0 gives
   * 13849. This stream drives powerup drops and is saved and restored, unlike Sprites.nextRandom.
   */
  private int nextRandom()
  {
    return seed = (25173 * seed + 13849) & 0xFFFF;
  }
  
  /**
   * Counts tiles 2 through 14 in indexes 0..263, which are rows 0 to 23. This leaves out empty
   * cells, walls (1), shot cells (0xF) and the bottom row.
   */
  private void countFreeCells()
  {
    freeCells = 0;
    
    //the bottom row isn't counted
    for(int j2 = 263; j2 >= 0; j2--)
      if((board[j2] & 0xF) > 1 && (board[j2] & 0xF) < 0xF)
        freeCells++;
  }

  /**
   * Advances a chain value, XORs the input into it, emits the alphabet character for the low 6
   * bits and returns the chain value plus the low 4 bits of the mix. Only the low 6 bits of value
   * reach the output, and each character depends on all earlier ones. Worked: seed 1 gives next
   * 9313, so value 0 emits entry 33 and returns 9314. The chain stays under 566943, so 3612 * seed
   * + 5701 stays within int range.
   */
  private static int encodeChar(StringBuffer buf, int value, int seed)
  {
    int next = (3612 * seed + 5701) % 566927;
    int mixed = value ^ next;
    buf.append((char)alphabet[mixed & 0x3F]);
    return next + (mixed & 0xF);
  }
  
  /**
   * Emits two characters: bits 6 to 11 first, then bits 0 to 5. Java evaluates the inner call,
   * with its append, before the outer call.
   */
  private static int encodeBits6(StringBuffer buf, int value, int seed)
  {
    return encodeChar(buf, value, encodeChar(buf, value >>> 6, seed));
  }
  
  /**
   * Emits three characters that carry bits 0 to 17, high bits first.
   */
  private static int encodeBits12(StringBuffer buf, int value, int seed)
  {
    return encodeBits6(buf, value, encodeChar(buf, value >>> 12, seed));
  }

  /**
   * Emits four characters that carry bits 0 to 23, high bits first.
   */
  private static int encodeBits18(StringBuffer buf, int value, int seed)
  {
    return encodeBits12(buf, value, encodeChar(buf, value >>> 18, seed));
  }

  /**
   * Emits five characters that carry bits 0 to 29, high bits first.
   */
  private static int encodeBits24(StringBuffer buf, int value, int seed)
  {
    return encodeBits18(buf, value, encodeChar(buf, value >>> 24, seed));
  }

  /**
   * Emits eleven characters: one for bits 60 to 63, five for bits 30 to 59, then five for bits 0
   * to 29. The nested calls run innermost first, so the top bits come first.
   */
  private static int encodeLong(StringBuffer buffer, long value, int arg)
  {
    return encodeBits24(buffer, (int)(value & 0x7fffffffL),
             encodeBits24(buffer, (int)(value >>> 30 & 0x7fffffffL),
               encodeChar(buffer, (int)(value >>> 60 & 0x3fL), arg)));
  }

  /**
   * Synchronized with tick so a snapshot is never taken halfway through a tick. The field order
   * here must match load exactly. Short writes keep 16 bits, which holds board coordinates up to
   * 1250.
   */
  public final synchronized void save(DataOutputStream out) throws Exception
  {
    out.writeBoolean(running);

    if(running)
    {
      // Writes the board from the last index down, keeping only tile codes. load reads it back in
      // the same order.
      for(int i2 = 274; i2 >= 0; i2--)
        out.writeByte(board[i2]&0xF);

      out.writeByte(mode);
      out.writeInt(seed);
      out.writeShort(smashed);
      out.writeShort(bonus);
      out.writeShort(shotHits);
      out.writeShort(accum);
      out.writeShort(ticks);

      for(int i2 = 4; i2 >= 0; i2--)
      {
        out.writeShort(ballX[i2]);
        out.writeShort(ballY[i2]);
        out.writeShort(ballDx[i2]);
        out.writeShort(ballDy[i2]);
      }

      out.writeShort(paddleX);
      out.writeShort(powerupX);
      out.writeShort(powerupY);
      out.writeByte(powerupType);
      out.writeByte(powerupSpeed);
      out.writeByte(difficulty);

      for(int i2 = 13; i2 >= 0; i2--)
        out.writeShort(counters[i2]);

      out.writeShort(shotsLeft);
      out.writeShort(powerTimer);
      out.writeShort(stage);
      out.writeShort(cycle);
      out.writeShort(lives&0xFF);
      out.writeInt(checksum);
      out.writeInt(score&0xFFFFF);
      out.writeLong(startTime);
      // The save time. load needs it to be later than startTime and earlier than the clock at load
      // time.
      out.writeLong(System.currentTimeMillis());
    }
  }

  /**
   * Overwrites the fields whenever the flag was true, even if the game is then left not running.
   * freeCells and speed are not stored, so the resume path of setActive recomputes them, along
   * with masking the raw board bytes.
   */
  public final void load(DataInputStream in, long maxAge) throws Exception
  {
    long lastSaved = 0;
    boolean b2 = in.readBoolean();
    if(b2)
    {
      for(int i2 = 274; i2 >= 0; i2--)
        board[i2] = in.readByte();

      // paddleWidth isn't saved; setMode rebuilds it from mode, and the paddleX read afterwards
      // replaces its recentering.
      setMode(in.readByte());
      seed = in.readInt();
      smashed = in.readShort();
      bonus = in.readShort();
      shotHits = in.readShort();
      accum = in.readShort();
      ticks = in.readShort();

      for(int j2 = 4; j2 >= 0; j2--)
      {
        ballX[j2] = in.readShort();
        ballY[j2] = in.readShort();
        ballDx[j2] = in.readShort();
        ballDy[j2] = in.readShort();
      }

      paddleX = in.readShort();
      powerupX = in.readShort();
      powerupY = in.readShort();
      powerupType = in.readByte();
      powerupSpeed = in.readByte();
      difficulty = in.readByte();

      for(int j2 = 13; j2 >= 0; j2--)
        counters[j2] = in.readShort();

      shotsLeft = in.readShort();
      powerTimer = in.readShort();
      stage = in.readShort();
      cycle = in.readShort();
      lives = in.readShort();
      checksum = in.readInt();
      score = in.readInt();
      startTime = in.readLong();
      lastSaved = in.readLong();
    }
    // A load resumes only if saved data is present, maxAge is positive and less than the save
    // time, and the save time falls after startTime and before now.
    running = b2 && 0 < maxAge && maxAge < lastSaved && startTime < lastSaved && lastSaved < System.currentTimeMillis();
  }

  /**
   * Builds a 66-character code. It takes 11 characters for startTime, 3 each for seed, smashed,
   * bonus, shotHits and accum, 1 for difficulty, 2 each for cycle, freeCells, ticks and every
   * counter, and 5 for checksum. Each value gives only the bits its encoder carries, and the chain
   * starts from 1.
   */
  public final String encodeState()
  {
    StringBuffer buffer = new StringBuffer();
    int i2 = encodeLong(buffer, startTime, 1);
    i2 = encodeBits12(buffer, seed, i2);
    i2 = encodeChar(buffer, difficulty, i2);
    i2 = encodeBits6(buffer, cycle, i2);
    i2 = encodeBits12(buffer, smashed, i2);
    i2 = encodeBits12(buffer, bonus, i2);
    i2 = encodeBits12(buffer, shotHits, i2);
    i2 = encodeBits12(buffer, accum, i2);
    i2 = encodeBits6(buffer, freeCells, i2);
    i2 = encodeBits6(buffer, ticks, i2);

    for(int j2 = 0; j2 < 14; j2++)
      i2 = encodeBits6(buffer, counters[j2], i2);

    encodeBits24(buffer, checksum, i2);
    return buffer.toString();
  }

  /**
   * Steps run in a fixed order each call: paddle movement and clamping, level reload, settle, then
   * either play or the countdown. paddleStep comes only from setActive.
   */
  public final synchronized void tick()
  {      
    //move paddle
    if(steer < 0)
      paddleX -= paddleStep;
    else
    if(steer > 0)
      paddleX += paddleStep;
    
    // Keeps the whole paddle on the board. At width 200, for example, paddleX stays in 0..900.
    if(paddleX < 0)
      paddleX = 0;
    else
    if(paddleX > 1100 - paddleWidth)
      paddleX = 1100 - paddleWidth;
    
    //if all breakable cells are gone, load next round
    if(freeCells <= 0)
    {
      cycle++;
      // loadLevel resets stage to 78. The countdown that passes stage 32 bumps ticks once, so this
      // adds the increment that a cut-short countdown above 31 would have made.
      if(stage > 31)
        ticks++;
      loadLevel();
    }
    // Runs during countdowns as well, so shots keep rising and fire requests are still handled.
    settle();
    
    if(stage <= 0)
    {
      //update ball and powerup positions
      event = 0;
      
      // Counts slots before moving. A ball that falls out in this tick is still counted, so the
      // loss is seen on the next tick. The event code: -1 ball lost, 1 wall, 2 paddle or catch, 3
      // brick, 4 border.
      int activeBalls = 5;
      for(int i2 = 4; i2 >= 0; i2--)
        if(ballX[i2] >= 0)
        {
          moveBall(i2);
        }
        else
          activeBalls--;
      
      // No balls are left, so a life is lost. Stage 50 restarts the countdown, which checks for
      // game over at 30 and serves a new ball at stages 2 and 1.
      if(activeBalls <= 0)
      {
        powerTimer = 0;
        powerupType = -1;
        powerupX = -1;
        lives = (lives & 0xFF) - 1;
        stage = 50;
        event = -1;
      }
      
      if(powerupX >= 0)
      {
        powerupY += powerupSpeed;
        
        // The catch zone is a powerup left edge inside (paddleX - 50, paddleX + paddleWidth) once
        // the powerup reaches y 1100, which is the paddle row.
        if(powerupX > paddleX - 50
          && powerupX < paddleX + paddleWidth && powerupY >= 1100 && stage <= 0)
        {
          //process powerup
          counters[7 + powerupType % 7]++;
          event = 2;
          powerTimer = 0;
          // A catch scores 5 per difficulty step. Hard (2), for example, gives 15.
          score = (score & 0xFFFFF) + 5*(1 + difficulty);
          switch(powerupType)
          {
            // Index 264 starts row 24. Later loop passes test columns farther from the centre, so
            // the farthest empty column wins, and the left side wins a tie. Worked: if columns 3
            // and 8 are empty, column 8 is chosen. If no column is empty, column 5 is overwritten.
            case 0: //safety block in the bottom row
            {
              setMode(0);
              int i2 = 5;
              for(int k = 5; k >= 0; k--)
              {
                if((board[10 - k + 264] & 0xF) == 0)
                  i2 = 10 - k;
                if((board[k + 264] & 0xF) == 0)
                  i2 = k;
              }

              // Tile 7 sits in the bottom row, so it always bounces the ball and isn't counted in
              // freeCells, yet it breaks when hit.
              board[i2 + 264] = 0x07;
              dirty = true;
              break;
            }
            case 1: //widen paddle
            {
              // Modes 0 and 1 go to width 250 and modes 2 and 3 step up to 300 and 350. Mode 4
              // stays at 350.
              if(mode < 2)
                setMode(2);
              else if(mode < 4)
                setMode(mode+1);
              
              break;
            }
            case 2: //gun mode
            {
              // Gun mode uses the 200-wide paddle, which settle's column calculation assumes.
              setMode(1);
              shotsLeft = 12;
              break;
            }

            case 3: //split balls
            {
              setMode(0);
              
              int i2 = 2;
              // Stops at slot 0 even when that slot is empty.
              int k = 4;
              while(k > 0 && ballX[k] < 0)//find an active ball
                k--;
              
              // Fills up to two free slots with copies of ball k, each with its velocity nudged by
              // Sprites.nextRandom.
              for(int j2 = 4; j2 >= 0 && i2 > 0; j2--)
                if(ballX[j2] < 0)//find an inactive ball
                {
                  ballDx[j2] = ballDx[k] + 2 - Sprites.nextRandom() % 5;
                  ballDy[j2] = ballDy[k] + 2 - Sprites.nextRandom() % 5;
                  ballX[j2] = ballX[k];
                  ballY[j2] = ballY[k];
                  i2--;
                }
              break;
            }
            
            case 4: //balls pass through bricks
            {
              setMode(0);
              // moveBall decrements this on each paddle bounce, so the pass-through lasts four
              // bounces.
              powerTimer = 4;
              break;
            }
            
            case 5: //extra life
            {
              setMode(0);
              if((lives&0xFF) < 99)
                lives = (lives&0xFF) + 1;
              break;
            }
            
            case 6: //skip a level
            {
              // Bricks still left on a skipped level count as skipped cells.
              accum += freeCells;
              cycle++;
              loadLevel();
              break;
            }
            default:
              break;
          }
          powerupType = -1;
          powerupX = -1;
        }
        else if(powerupY > 1200)
        {
          //powerup missed
          powerupType = -1;
          powerupX = -1;
        }
      }
  
      // Vibration follows Sprites.vibrationEnabled and tones follow Sprites.soundEnabled. Event 4
      // (border) vibrates but plays no tone.
      if(Sprites.vibrationEnabled && vibrator != null)
        switch(event)
        {
        // Vibration length for each event code. Event 0 means nothing happened this tick.
        case -1:
          vibrator.vibrate(550);
          break;
        case 1:
          vibrator.vibrate(30);
          break;
        case 2:
        case 3:
        case 4:
          vibrator.vibrate(18);
          break;
        default:
          break;
        }
      
      if(Sprites.soundEnabled && soundPlayer != null)
        switch(event)
        {
        case -1: //ball lost
          soundPlayer.playTone(600, 500);
          break;
        case 1: //wall hit
          soundPlayer.playTone(1600, 25);
          break;
        case 2: //paddle hit
          soundPlayer.playTone(1000, 25);
          break;
        case 3: //brick hit
          soundPlayer.playTone(1200, 25);
          break;
        default:
          break;
        }
    }
    else
    {
      // Each tick lowers stage by one while it is above 1. Cases fire as the countdown passes
      // them: level loads start at 78, lost lives start at 50, 35 resets the paddle, and 32 hides
      // the level number.
      switch(stage)
      {
      case 1:
      //wait for user input, then launch the ball
        if(steer != 0)
        {  
          // The launch sets the same velocity as a hit on the centre of the paddle.
          ballDy[0] = -22;
          ballDx[0] = steer > 0 ? 8 : -8;
          timingFrames = 20;
          stage--;
        }
        break;
        
      case 2:
      //place the ball on the paddle
        ballX[0] = paddleX + 100 - 25;
        ballY[0] = 1100;
        ballDy[0] = 0;
        ballDx[0] = 0;
        break;
          
      case 3:
      //wait for user input
        if(steer != 0)
          stage++;
        break;

      case 30://game over
        if((lives&0xFF) == 0)
          running = false;
        break;
          
      case 32:
        showLevel = false;
        ticks++;
        break;
        
      case 35:
        setMode(0);
        break;

      default:
        break;
      }
      
      // Stage 1 is not lowered here. Only a launch in case 1 brings it to 0.
      if(stage > 1)
        stage--;
    }
  }
  
  /**
   * The ball is a 50 by 50 box whose position is its top-left corner. After moving, each leading
   * side is probed at its midpoint, and the ball reflects on the axes that hit.
   */
  private void moveBall(int ball)
  {
    //update element position
    ballX[ball] += ballDx[ball];
    ballY[ball] += ballDy[ball];

    // Past y 1200 the slot is freed with -1.
    if(ballY[ball] > 1200)
    {  
      ballX[ball] = -1;
      return;
    }
    
    boolean cornerHit = false;

    //detect collisions at the leading edges
    boolean hitX = false, hitY = false;
    
    // Probes the left edge or the right edge (x + 49) at mid-height. isBlocked may break a brick
    // at each probe, so a single move can break two bricks.
    if(ballDx[ball] < 0)
      hitX = isBlocked(ballX[ball], ballY[ball] + 25);
    else if(ballDx[ball] > 0)
      hitX = isBlocked(ballX[ball] + 49, ballY[ball] + 25);
    
    if(ballDy[ball] < 0)
      hitY = isBlocked(ballX[ball] + 25, ballY[ball]);
    else if(ballDy[ball] > 0)
      hitY = isBlocked(ballX[ball] + 25, ballY[ball] + 49);
    
    //a diagonal ball might just barely hit a corner
    if(ballDx[ball] != 0 && ballDy[ball] != 0 && !hitX & !hitY)
      cornerHit = isBlocked(
        ballDx[ball] > 0 ? ballX[ball] + 49 : ballX[ball],
        ballDy[ball] > 0 ? ballY[ball] + 49 : ballY[ball]);
    
    if(cornerHit)
    {
      hitX = hitY = true;
    }
    //change ball movement vector at x and y edges
    if(hitX)
    {
      // Negating and then adding returns the ball to its position before the move on that axis.
      // For example, x 300 with dx 10 becomes 310, then 300 again with dx -10.
      ballDx[ball] = -ballDx[ball];
      ballX[ball] += ballDx[ball];
    }
    if(hitY)
    {
      ballDy[ball] = -ballDy[ball];
      ballY[ball] += ballDy[ball];
    }
    
    //sometimes randomize the angle after a bounce
    if((hitX || hitY) && (Sprites.nextRandom()&3) == 0)
      do
      {
        ballDx[ball] += 1-Sprites.nextRandom()%3;//-1, 0, or 1
        ballDy[ball] += 1-Sprites.nextRandom()%3;
      }
      while(ballDx[ball] == 0 || ballDy[ball] == 0);

    //check for a bounce on the paddle
    if(ballY[ball] >= 1100 && ballY[ball] <= 1150)
      if(ballX[ball] >= paddleX-25 && ballX[ball] <= paddleX+paddleWidth-25 && ballDy[ball] > 0)
      {
        //deflect ball according to hit location
        int hitRange = ballX[ball] - paddleX + 25 - paddleWidth/2;
        // hitRange is ball center minus paddle center. Worked: width 200 at paddleX 450, ball left
        // at 600: 625 - 550 = 75, second band, dx = 75/9 + 9 = 17, dy = -16. Truncation toward
        // zero makes negative offsets mirror this.
        if(hitRange > -30 && hitRange < 30)//center
        {
          ballDy[ball] = -22;//bounce steeply up
          ballDx[ball] = hitRange >= 0 ? 8 : -8;
        }
        else
        if(hitRange > -85 && hitRange < 85)//second band
        {
          // Offsets of 30 to 84 give dx values of 12 to 18, since 30/9 = 3 and 84/9 = 9.
          ballDy[ball] = -16;
          ballDx[ball] = hitRange > 0 ? hitRange/9+9
                                      : hitRange/9-9;
        }
        else//third hit band
        {
          // Hits far from the centre send the ball off at a shallow angle.
          ballDy[ball] = -8;
          ballDx[ball] = hitRange > 0 ? 22 : -22;
        }
        event = 2;
        if(powerTimer > 0)
          powerTimer--;
      }
  }

  /**
   * Maps a point to col = x/100 and row = y/50. The left, right and top edges count as a border
   * and bounce the ball. Below the board, empty cells and shot cells (0xF) let it pass. Tile 1 is
   * a wall, 2 takes two hits, 3 is a bonus brick, and higher codes are normal bricks.
   */
  private boolean isBlocked(int argX, int argY)
  {
    //returns whether a ball bounces at this position, breaks bricks it hits
    int col = argX < 0 ? -1 : argX / 100;
    int row = argY < 0 ? -1 : argY / 50;
    
    if(col < 0 || row < 0 || col >= 11)
    {
      // A border sets event 4 only if nothing else happened this tick.
      if(event == 0)
        event = 4;//border hit
      return true;
    }
    
    if(row >= 25) return false;//below the board

    // Cell (3, 2), for example, is index 3 + 22 = 25.
    int tile = board[col + 11 * row] & 0xF;
    if(tile == 0 || tile == 0xF) return false;

    if(tile > 1)//breakable
    {
      dirty = true;
    }
    else
      event = 1;//solid wall
    
    // Breaking a bonus brick at difficulty 1 scores 2 * 2 = 4.
    if(tile > 2)
    {
      // Bricks in row 24 were never counted, so breaking them must not lower freeCells.
      if(row < 24) freeCells--;
      if(tile == 3)
        bonus++;
      else
        smashed++;
      board[col + 11 * row] = 0;
      if(powerTimer <= 0)
        event = 3;
      
      score = (score & 0xFFFFF) + (tile==3 ? 2 : 1)*(1 + difficulty);
      dropPowerup(col, row);
    }
    else
    if(tile == 2)//takes two hits
    {
      // A two-hit brick becomes a bonus brick. Its first hit scores nothing and cannot drop a
      // powerup.
      board[col + 11 * row] = 3;
      if(powerTimer <= 0)
        event = 3;
    }

    //with pass-through active, breakable bricks above the bottom row don't bounce the ball
    if(powerTimer > 0 && tile != 1 && row < 24)
      return false;
    else
      return true;
  }

  /**
   * A drop happens when bits 9 to 11 of the draw are all zero, or when bits 4, 13 and 14 are. The
   * draw is never negative, so each remainder below is in range. In the second test bit 4 is zero,
   * so the type always comes from r % 5.
   */
  private void dropPowerup(int col, int row)
  {
    int r = nextRandom();
    if((r & 0xE00) == 0 || (r & 0x6010) == 0)
    {
      int kind;
      // Bits 4 and 5 choose the pool. Values 0 and 2 give types 0 to 4, 3 gives all seven types,
      // and 1 gives only types 0 and 1.
      switch(r >> 4 & 3)
      {
      case 0:
      case 2:
        kind = r % 5;
        break;
      case 3:
        kind = r % 7;
        break;
      default:
        kind = r % 2;
        break;
      }
      // Counts every drop, even one that can't fall because another powerup is already falling.
      counters[kind]++;
      //only one powerup falls at a time
      if(powerupX < 0)
      {
        powerupType = kind;
        // The powerup starts at the top of the broken brick, shifted 25 right.
        powerupX = col * 100 + 25;
        powerupY = row * 50;
        powerupSpeed = 5 + Sprites.nextRandom() % 8;
      }
    }
  }

  /**
   * Fills the board column by column with two cells per byte. Rows past twice a column's byte
   * count become empty, so an empty array gives an empty column. Every written cell, zeros
   * included, is folded into checksum, which carries over from earlier levels.
   */
  private void loadLevel()
  {
    byte abyte0[][] = shapeTable[cycle % shapeCount];

    if(cycle == shapeCount || cycle == shapeCount*2)
    {
      speed /= 2;
      timingFrames = 60; 
    }
    
    int i3 = abyte0.length;
    if(i3 > 11)
      i3 = 11;

    for(int k2 = 0; k2 < i3; k2++)
    {
      // l2 flips 0 to 4 to 0, so even rows shift the byte by 4 (high nibble) and odd rows by 0.
      // >>> acts on the sign-extended int, and the & 0xF removes the extension from negative
      // bytes.
      int l2 = 0;
      int j3 = abyte0[k2].length * 2;
      if(j3 > 25)
        j3 = 25;

      for(int i2 = 0; i2 < 25; i2++)
      {
        checksum +=
          board[k2 + i2 * 11]
            =
              (byte)(i2 < j3 ? abyte0[k2][i2 >>> 1] >>> (l2 ^= 4) & 0xF : 0);
        // Rotates right by one within 31 bits: bit 0 moves to bit 30. Bit 16 then picks whether
        // the row or the column index is XORed in.
        checksum = (checksum & 1) << 30 | checksum >>> 1;
        checksum ^= (checksum&0x10000) == 0 ? i2 : k2;
      }
    }

    powerupType = -1;
    powerupY = -1;
    powerupX = -1;
    setMode(0);
    powerTimer = 0;
    // 450 centres the 200-wide paddle, since 450 + 100 = 550 is the board's middle.
    paddleX = 450;
    
    for(int ball = 4; ball >= 0; ball--)
      ballX[ball] = -1;
    
    countFreeCells();
    levelText = Integer.toString(1 + cycle);
    showLevel = true;
    dirty = true;
    // Stage 78 starts the countdown that shows the level, resets the paddle and serves the ball at
    // stage 2.
    stage = 78;
  }

  /**
   * A new game clears progress and loads level 0. A resume cleans up what load restored. Both
   * paths then set speed and paddle step from difficulty.
   */
  public final void setActive(boolean newGame, int gameDifficulty)
  {  
    if(Sprites.vibrationEnabled && vibrator == null)
      vibrator = VibrationPlayer.create();
    
    if(Sprites.soundEnabled && soundPlayer == null)
      soundPlayer = SoundPlayer.create();
    
    if(newGame)
    {
      //init the game
      running = true;
      difficulty = gameDifficulty;
      score = 0;
      cycle = 0;
      lives = 5;
      event = 0;
      startTime = System.currentTimeMillis();
      ticks = accum = shotHits = bonus = smashed = 0;
      // The checksum starts from the low 18 bits of startTime XORed with startTime shifted right
      // by 18. loadLevel then folds the first board into it.
      checksum = (int)((startTime >>> 18 ^ startTime) & 0x3FFFF);
      loadLevel();
      
      // Seeds the powerup stream from the low 16 bits of the start time.
      seed = (int)(startTime & 0xFFFF);
      
      for(int i2 = 13; i2 >= 0; i2--)
        counters[i2] = 0;
    }
    else//resume
    {
      showLevel = false;
      levelText = "";
      countFreeCells();

      // load stores raw bytes, so only tile codes are kept here.
      for(int i2 = 274; i2 >= 0; i2--)
        board[i2] &= 0xF;
      score &= 0xFFFFF;
      lives &= 0xFF;
    }

    switch(difficulty)
    {
    case 0: //easy
      speed = 55;
      paddleStep = 25;
      break;
    case 1: //normal
      speed = 35;
      paddleStep = 22;
      break;
    default: //hard
      speed = 21;
      paddleStep = 20;
      break;
    }
    // Mirrors loadLevel's halving for games that resume past a shape cycle. At hard difficulty,
    // for example, speed goes 21, 10, 5.
    if(cycle >= shapeCount)
      speed /= 2;
    if(cycle >= shapeCount*2)
      speed /= 2;
    timingFrames = 60;
  
    steer = 0;
  
    dirty = true;
    // Makes the next settle scan for restored shot cells.
    boardChanged = true;
  }

  //changes paddle width and keeps the paddle centered and in bounds
  private void setMode(int newMode)
  {  
    // Modes 0 and 1 both use width 200.
    mode = newMode;
    int lastWidth = paddleWidth;
    switch(mode)
    {
    case 2:
      paddleWidth = 250;
      break;
    case 3:
      paddleWidth = 300;
      break;
    case 4:
      paddleWidth = 350;
      break;
    default:
      paddleWidth = 200;
      break;
    }
    // paddleWidth starts at 0, so the first call shifts paddleX by -100; loadLevel and load set
    // paddleX afterwards. Worked: 200 to 250 at paddleX 450 gives 425, center still 550.
    paddleX += (lastWidth-paddleWidth) / 2;
  
    // Same clamp as in tick, so a wider paddle near a wall stays on the board.
    if(paddleX < 0) paddleX = 0;
    else if(paddleX > 1100 - paddleWidth)
      paddleX = 1100 - paddleWidth;
  }

  private void settle()
  {
    //move shot cells up one row, destroying the brick they reach
    if(boardChanged)
    {
      boardChanged = false;
      // Index 253 is the first cell of row 23, so rows 0 to 22 are scanned. Shots start in row 22
      // at index 242 plus the column. The scan goes upward through the indexes, so a shot moved 11
      // lower has already been passed and rises only one row per tick.
      for(int j2 = 0; j2 < 253; j2++)
        if((board[j2] & 0xF) == 0xF)
        {
          boardChanged = true;
          board[j2] = 0;
          
          // A shot in row 0 disappears. A wall absorbs the shot. Any other brick, including a
          // two-hit one, is destroyed outright for one point.
          if(j2 >= 11 && (board[j2 - 11] & 0xF) != 1)
          {
            if((board[j2 - 11] & 0xF) == 0)
              board[j2 - 11] = 0xF;
            else
            {
              shotHits++;
              board[j2 - 11] = 0;
              freeCells--;
              score = (score&0xFFFFF) + 1;
            }
          }
        }
      
      if(boardChanged)
        dirty = true;
    }
    
    //fire a shot from the paddle in gun mode
    if(fireRequested)
    {
      fireRequested = false;
      // Column under the center of a 200-wide paddle, the only width gun mode uses. Worked:
      // paddleX 450 gives column 5.
      int i2 = paddleX > 0 ? (paddleX+100)/100 : 0;
      // A shot needs gun mode and an empty cell in row 22, the paddle row at y 1100.
      if(mode == 1 && i2 >= 0 && i2 < 11 && (board[i2 + 242] & 0xF) == 0)
      {
        board[i2 + 242] = 0xF;
        dirty = true;
        boardChanged = true;
        
        // Mode is set directly here because gun mode and mode 0 share width 200.
        if(--shotsLeft <= 0)
          mode = 0;
      }
    }
    
  }
}
