/*
 * Plays a tracker module by stepping through its order list and patterns row by row, updating each
 * channel's pitch and volume on every tick, mixing the channels' sample data into an integer
 * buffer and sending the result to an output stream, a pipe read by the audio player, or both. run
 * creates the pipe, writes the header and leading silence, starts the player and then calls
 * playModule. playModule calls initPlayback to build the channels and per-instrument pitch
 * constants, then loops until processRow sets finished. processRow decodes one cell per channel
 * through processCell, which sets channel state and effect flags; tickEffects applies those flags
 * on the remaining ticks of the row, and mixChannel reads each channel's position and step to
 * render a tick of audio.
 */
import java.io.IOException;
import java.io.OutputStream;

import sun.audio.AudioPlayer;
import sun.audio.AudioStream;

/**
 * The <code>ModPlayer</code> class plays the module specified by an 
 * AudioSample.
 */
public class ModPlayer implements Runnable {

  /**
   * Indicates whether the song should loop or play through once
   */
  public boolean looping = false;

  public AudioSample module;
  public byte[] mixTable;
  public int[] ampTable;
  /**
   * rowCounter is the next row in the current pattern, and 64 forces a new order entry;
   * tickCounter counts down the ticks of a row; tickBufferLen is the number of mix samples per
   * tick, already multiplied by oversample.
   */
  public int mixShift, bufferLen, tickBufferLen, rowCounter, jumpRow, orderIndex,
    defaultSpeed, tickCounter, patternPos, tempo, channelCount,
    sampleRate = 8013, oversample = 1, outputBufferSize = 32768,
    masterVolume = 0x100, initialSpeed, initialTempo;
  public Channel[] channels;
  public byte[] patternData;
  public PipeStream sink;
  /**
   * finished, set by processRow, ends the playModule loop; playModule sets tablesBuilt before
   * calling initPlayback, so initPlayback skips buildMixTable on that path.
   */
  public boolean finished, tablesBuilt;
  /**
   * Applied only to samples sent to sink, after the output stream has already been written.
   */
  public int outputGain = 1;
  public OutputStream output;
  public Thread playerThread;

  /* Tables */
  public static final byte[] sndHeader = {
    0x2e, 0x73, 0x6e, 0x64, 0x00, 0x00, 0x00, 0x18,
    0x7f, 0x7f, 0x7f, 0x7f, 0x00, 0x00, 0x00, 0x01,
    0x00, 0x00, 0x1F, 0x4C, 0x00, 0x00, 0x00, 0x01,
    0x00, 0x00, 0x00, 0x00};
  public static final int moduleTag = AudioSample.toTag("SCRM"),
    sampleTag = AudioSample.toTag("SCRS");
  /**
   * Maps a channel volume of 0 to 64 to an amplitude factor; the 65th entry makes index 64 valid.
   * initPlayback picks this table or cosineTable as ampTable.
   */
  public static final int[] linearTable = { 0, 1, 2, 3, 4, 5, 6, 7,
    8, 9, 10, 11, 12, 13, 14, 15,
    16, 17, 18, 19, 20, 21, 22, 23,
    24, 25, 26, 27, 28, 29, 30, 31,
    32, 33, 34, 35, 36, 37, 38, 39,
    40, 41, 42, 43, 44, 45, 46, 47,
    48, 49, 50, 51, 52, 53, 54, 55,
    56, 57, 58, 59, 60, 61, 62, 63,
    63};
  public static final int[] cosineTable = { 0, 0, 1, 2, 2, 3, 3, 4,
    5, 6, 7, 8, 9, 10, 12, 14,
    16, 18, 20, 22, 24, 26, 28, 30,
    32, 34, 36, 38, 40, 42, 44, 46,
    47, 48, 49, 50, 51, 52, 53, 53,
    54, 55, 55, 56, 56, 57, 57, 58,
    58, 59, 59, 60, 60, 61, 61, 61,
    62, 62, 62, 63, 63, 63, 63, 63,
    63};
  /**
   * Holds 32 steps of a half sine wave peaking at 255; tickEffects indexes it with
   * (vibratoPos>>2)&31 and takes the sign from bit 0x80 of vibratoPos.
   */
  public static final int[] sineTable = { 0, 25, 50, 74, 98, 120, 142, 162,
                                           180, 197, 212, 225, 236, 244, 250, 254, 255, 254, 250, 244, 236, 225, 212, 197,
                                           180, 162, 142, 120, 98, 74, 50, 25};
  /**
   * Holds 84 periods; the arpeggio search in processCell stops at index 48, so adding a nibble of
   * up to 15 reaches at most index 63.
   */
  public static final int[] amigaPeriods = { 1712, 1616, 1525, 1440, 1359, 1283, 1211, 
    	    1143, 1078, 1018, 961, 907, 856, 808, 763, 720, 
    	    679, 641, 605, 571, 539, 509, 480, 453, 428, 404, 381, 
    		360, 340, 321, 303, 286, 270, 254, 240, 227, 214, 202, 
    		191, 180, 170, 160, 151, 143, 135, 127, 120, 113, 107, 
    		101, 95, 90, 85, 80, 76, 71, 67, 64, 60, 57, 53, 50, 48, 
    		45, 42, 40, 38, 36, 34, 32, 30, 28, 27, 25, 24, 22, 21, 20, 
    		19, 18, 17, 16, 15, 14 };
  public static final int[] altPeriods = {1664, 1570, 1482, 1399, 1321, 1247, 
    		 1177, 1110, 1048, 989, 934, 881, 832, 785, 741, 699, 
    		 660, 623, 588, 555, 524, 494, 466, 440, 416, 392, 370, 
    		 350, 330, 312, 294, 278, 262, 247, 233, 220, 208, 196, 
    		 185, 175, 165, 155, 147, 139, 131, 123, 116, 110, 104, 
    		 98, 92, 87, 82, 78, 73, 69, 65, 62, 58, 55, 51, 49, 46, 
    		 43, 41, 39, 37, 35, 33, 31, 29, 27, 26, 24, 23, 21, 20, 19, 
    		 18, 17, 16, 15, 14, 14 };

  /**
   * Runs until processRow sets finished, rendering one tick per pass: effects or a new row, then
   * mixing, optional downsampling, then output.
   */
  public final void playModule(boolean cosineVolume) throws IOException {
    tablesBuilt = true;
    initPlayback(cosineVolume);
    finished = false;
    // bufferLen is sampleRate*oversample, so tickBufferLen must stay below it; at tempo 125 a tick
    // is 8013/50 = 160 samples.
    int[] mixBuffer = new int[bufferLen], silence = new int[bufferLen];
    byte[] sinkBuffer = new byte[bufferLen];

    while (!finished) {
      // The counter is decremented first, so with speed 6 one tick reads a new row, which resets
      // tickCounter, and the next five apply tick effects.
      if (--tickCounter>0) {
        for (int i = 0 ; i < channelCount; i++){
        	tickEffects(channels[i]);
        }
      }
      else processRow();

      // Clear the mix buffer
      System.arraycopy(silence, 0, mixBuffer, 0,
                       tickBufferLen);

      for (int i = 0; i < channelCount; i++)
        mixChannel(channels[i], mixBuffer, 0, tickBufferLen);

      int outputLen = tickBufferLen;
      // Averages each group of oversample samples in place; writing index k never overtakes
      // reading index i because i = k*oversample.
      if (oversample>1){
    	outputLen = tickBufferLen/oversample;
        int i=0;  
        if (oversample == 2){
        	for (int k=0; k<outputLen; k++) {
        		  mixBuffer[k] = (mixBuffer[i] + mixBuffer[i+1])>>1;
        		  i+=2;
        	}

        }
        else{
        	for (int k=0; k<outputLen; k++){
              int total = mixBuffer[i++];
		      for (int j = 1; j < oversample; j++)
		    	  total+= mixBuffer[i++];
		      mixBuffer[k] = total/oversample;
            }
          }

      }

      // Writes each sample as clamped 16-bit little endian, low byte first; OutputStream.write
      // keeps only the low 8 bits of its argument.
      if (output != null)
        for (int i = 0; i < outputLen; i++) {
          int sample = mixBuffer [i];
          if (sample < -32768)
            sample = -32768;
          else if (sample > 32767)
            sample = 32767;

          output.write(sample & 0xff);
          output.write(sample >> 8);
        }

      if (sink != null) {
        // The sink path is not clamped; each mixed value goes straight to SampleConverter.encode,
        // one byte per sample.
        if (outputGain == 1)
          for (int i = 0; i < outputLen; i++) 
        	   sinkBuffer[i] = SampleConverter.encode(mixBuffer[i]);
        else {
        	for (int i = 0; i < outputLen; i++) 
        		mixBuffer[i]*= outputGain;
            for (int i = 0; i < outputLen; i++) 
        		sinkBuffer[i] = SampleConverter.encode(mixBuffer[i]);	
        }
        
        sink.write(sinkBuffer, 0, outputLen);
       
      }
    }
  }

  /**
   * Decodes one 4-byte cell and returns the position just past it. The instrument number is split
   * between the high nibbles of bytes 0 and 2, the 12-bit period between the low nibble of byte 0
   * and byte 1, the effect is the low nibble of byte 2, and byte 3 is the effect value.
   */
  public final int processCell(Channel channel, byte[] buffer, int patternPos) {
    // Each cell is four bytes: instrument, period, effect and effect value
    int instrument = buffer [ patternPos ] & 0xf0;
    int period = (buffer [ patternPos++ ] & 0x0f) << 8;
    period |= buffer [ patternPos++ ] & 0xff;
    int effect = buffer [ patternPos ] & 0x0f;
    instrument |= (buffer [ patternPos++ ] & 0xf0) >> 4;
    // value is a signed byte, so values above 127 become negative; cases that need 0 to 255 mask
    // with 255, and effect 12 maps them to volume 64.
    int value = buffer [ patternPos++ ];

    // Effect flags last only one row; a cell without an effect leaves the channel without tick
    // effects.
    channel.effects = 0;

    // Instrument numbers are 1-based; 0 keeps the channel's current instrument and its settings.
    if (instrument != 0) {
      instrument--;
      Instrument instr = module.instruments [instrument];
      channel.volume = instr.volume;
      channel.sampleLength = instr.sampleLength;
      channel.loopStart = instr.loopStart;
      channel.loopLength = instr.loopLength;
      channel.pitchConstant = instr.pitchConstant;
      channel.sampleData = instr.sampleData;
      channel.minPeriod = instr.minPeriod;
      channel.maxPeriod = instr.maxPeriod;
    }

    if (period != 0) {
      channel.targetPeriod = period;

      // Effects 3 and 5 glide toward the new period, so only targetPeriod changes and the note is
      // not restarted.
      if ((effect != 0x03) && (effect != 0x05)) {
        channel.period = period;
        channel.basePeriod = period;
        channel.step = channel.pitchConstant / period;
        channel.samplePos = 0;
      }
    }

    if ((effect != 0x0) || (value != 0x0))
      switch (effect) {
        // Arpeggio: scans from index 12 for the first table period not above the channel's period,
        // stopping at 48, then stores that period and the periods the low and high nibbles of
        // value further along the table.
        case 0:
          int index = 12;

          while (channel.period < amigaPeriods [ index ]
                              && ++index < 48);

          channel.arpeggioPeriods [ 0 ] = amigaPeriods [ index ];
          channel.arpeggioPeriods [ 1 ] = amigaPeriods [ index + (value & 15) ];
          channel.arpeggioPeriods [ 2 ] = amigaPeriods [ index + ((value & 240)>>4) ];
          channel.arpeggioIndex = 0;
          channel.effects |= 16;

          break;

        case 1:
          channel.effects |= 4;

          // A value of 0 keeps the previous slide speed, and effects 2 and 3 do the same.
          if (value != 0) channel.pitchUpSpeed = value;

          break;

        case 2:
          channel.effects |= 2;

          if (value != 0) channel.pitchDownSpeed = value;

          break;

        case 3:
          if (value != 0) channel.portaSpeed = value & 255;

          channel.effects |= 32;

          break;

        case 4:
          if ((value & 15) != 0) channel.vibratoDepth = (value & 15);

          if ((value & 240) != 0) channel.vibratoSpeed = (value & 240)>>4;

          if (period != 0) channel.vibratoPos = 0;

          channel.effects |= 8;

          break;

        // Falls through on purpose: 5 adds glide and 6 adds vibrato to the volume slide, and 10 is
        // the volume slide alone.
        case 5:
          channel.effects |= 32;
        case 6:
          if (effect == 6) channel.effects |= 8;
        case 10:
          // The high nibble raises and the low nibble lowers the volume on each tick; value 0x30
          // gives +3 and 0x04 gives -4.
          channel.volumeSlide = ((value & 240)>>4) - (value & 15);
          channel.effects |= 1;

          break;

        case 9:
          // Sample offset: 0 reuses the last offset, and the offset is in units of 256 bytes, so
          // 0x10 starts at byte 4096.
          if (value == 0) value = channel.sampleOffset;

          channel.sampleOffset = value;
          channel.samplePos = (value & 255) << 8;

          break;

        case 11:
          // Jumping to an order entry happens only when looping; rowCounter 64 makes processRow
          // load that entry on the next row.
          if (looping) {
            orderIndex = value & 255;
            rowCounter = 64;
          }

          break;

        case 12:
          if ((value <= 64) && (value>=0))
            channel.volume = value;
          else channel.volume = 64;
          break;

        case 13:
          // The row is coded in decimal digits, so 0x25 selects row 25 of the next pattern.
          jumpRow = ((value & 240)>>4) * 10 + (value & 15);
          rowCounter = 64;

          break;

        // Fine slides change the period once, at the row, instead of on each tick; 0x1x lowers the
        // pitch and 0x2x raises it.
        case 14:
          effect = value & 240;
          value &= 15;

          switch (effect) {
            case 0x10:
              channel.period += value;

              if (channel.period > channel.maxPeriod)
                channel.period = channel.maxPeriod;

              channel.step = channel.pitchConstant / channel.period;

              break;

            case 0x20:
              channel.period -= value;

              if (channel.period < channel.minPeriod)
                channel.period = channel.minPeriod;

              channel.step = channel.pitchConstant / channel.period;

              break;
          }

          break;

        case 15:
          if (value == 0) break;

          value &= 255;

          // Values up to 32 set the speed, higher ones the tempo
          if (value <= 32) {
            tickCounter = defaultSpeed = value;
          } else {
            // Example: value 125 gives (103*125)>>8 = 50 and 8013/50 = 160 samples per tick, the
            // same as initPlayback's formula.
            tickBufferLen = ((sampleRate / (((103 * (tempo = value)) >> 8))))
                * oversample;
          }

          break;
      }

    return patternPos;
  }

  public final void processRow() {
    // Rows always start a full speed's worth of ticks, including rows reached after a jump.
    tickCounter = defaultSpeed;

    if (rowCounter >= 64) {
      if (orderIndex >= module.songLength) {
        // Past the end of the song a looping song jumps to the restart position. If it does not
        // loop, or that is also invalid, playback ends and the index is reset so the lookup below
        // stays in range.
        if (!looping || (orderIndex = module.restartPosition)>=module.songLength) {
          finished = true;
          orderIndex = 0;
        }
      }

      // A new pattern starts at the row chosen by effect 13, or row 0; jumpRow is cleared so it
      // applies once.
      rowCounter = jumpRow;
      jumpRow = 0;

      // An order value of 255 marks the end of the song: looping restarts at entry 0, otherwise
      // playback ends before pattern data is read.
      if (module.orderList [ orderIndex ] == 255) {
        if (looping) {
          rowCounter = 0;
          orderIndex = 0;
        } else {
          finished = true;

          return;
        }
      }

      patternData = module.patterns[ module.orderList[ orderIndex ] ];
      // Each row holds 4 bytes per channel, so the start offset is row * 4 * channelCount.
      patternPos = rowCounter * 4 * channelCount;
      // orderIndex already points past the pattern in use, so effect 11 writes the next entry to
      // play directly.
      orderIndex++;
    }

    rowCounter++;

    for (int i = 0; i < channelCount; i++)
      patternPos = processCell(channels [ i ], patternData, patternPos);
  }

  public final void tickEffects(Channel channel) {
    // Raises minPeriod to at least 1, so a period clamped to it below cannot be a zero divisor.
    if (channel.minPeriod == 0) channel.minPeriod = 0x1;

    if ((channel.effects & 0x1) != 0) // Volume slide
      if ((channel.volume += channel.volumeSlide) < 0)
        channel.volume = 0;
      else if (channel.volume > 64) channel.volume = 64;

    if ((channel.effects & 0x2) != 0) // Period slide up (pitch down)
      if ((channel.period += channel.pitchDownSpeed) > channel.maxPeriod) {
        channel.period = channel.maxPeriod;
        channel.step = channel.pitchConstant / channel.period;
      } else channel.step = channel.pitchConstant / channel.period;

    if ((channel.effects & 0x4) != 0) // Period slide down (pitch up)
      if ((channel.period -= channel.pitchUpSpeed) < channel.minPeriod) {
        // With extended periods, sliding below minPeriod wraps to maxPeriod instead of stopping at
        // minPeriod.
        if (module.extendedPeriods) channel.period = channel.maxPeriod;
        else channel.period = channel.minPeriod;
        channel.step = channel.pitchConstant / channel.period;
      } else channel.step = channel.pitchConstant / channel.period;

    if ((channel.effects & 0x20) != 0) // Glissando to note
    {
      // Moves the period toward targetPeriod by portaSpeed each tick and clamps so it never passes
      // the target.
      if (channel.targetPeriod < channel.period) {
        if ((channel.period -= channel.portaSpeed) < channel.targetPeriod)
          channel.period = channel.targetPeriod;
      } else if (channel.targetPeriod > channel.period
                 && (channel.period += channel.portaSpeed) > channel.targetPeriod)
        channel.period = channel.targetPeriod;

      channel.step = channel.pitchConstant / channel.period;
    }

    if ((channel.effects & 0x8) != 0) // Vibrato
    {
      // vibratoPos advances by speed*4; values 0 to 127 give the positive half of the wave and 128
      // to 255 the negative half.
      channel.vibratoPos += channel.vibratoSpeed << 2;

      // Example: depth 4 at the sine peak gives (255*4)>>7 = 7 periods of deviation; vibrato
      // changes only step and never channel.period.
      int value = (sineTable[ (channel.vibratoPos>>2) & 31] * channel.vibratoDepth) >> 7;

      if ((channel.vibratoPos & 0x80) != 0) value = -value;

      value += channel.period;

      if (value < channel.minPeriod) value = channel.minPeriod;

      if (value > channel.maxPeriod) value = channel.maxPeriod;

      channel.step = channel.pitchConstant / value;
    }

    if ((channel.effects & 0x10) != 0) // Arpeggio
    {
      // Cycles through the three arpeggio periods, one per tick.
      channel.step = channel.pitchConstant / channel.arpeggioPeriods [ channel.arpeggioIndex ];
      channel.arpeggioIndex++;

      if (channel.arpeggioIndex >= 3) channel.arpeggioIndex = 0;
    }
  }

  public final void mixChannel(Channel channel, int[] buffer,
                           int offset, int len) {
    byte[] src = channel.sampleData;
    int srcPtr = channel.samplePos;
    // Example: masterVolume 256, amplitude 64 and mixShift 1 give 16384>>9 = 32.
    int volume = masterVolume
        * ampTable[ channel.volume ]>>(8 + mixShift);
    int fraction = channel.fraction;
    // Step through the sample in 20.12 fixed point
    int fractionStep = channel.step & 4095;
    
    int wholeStep = channel.step >> 12;
    

    // A loop shorter than 3 bytes is treated as no loop: the sample plays once and the channel
    // stays silent after sampleLength.
    if (channel.loopLength < 3) {
      int length = channel.sampleLength;

      if (srcPtr >= length) return;
      
      // In this branch len becomes an end offset, while the looping branch below keeps it as a
      // count.
      len+=offset;
      // Below one byte per sample the two neighbouring bytes are blended by fraction, so this
      // branch also reads index srcPtr+1.
      if (channel.step < 4096) {

    	while ((srcPtr < length) && (offset < len)){
        // Example: fraction 1024 weights the current byte 3/4 and the next byte 1/4.
        buffer [ offset++ ] += (src [ srcPtr ] * (4096 - fraction)
                                    + src [ srcPtr + 1 ] * fraction)
                * volume>>12;
        srcPtr += (wholeStep + ((fraction += fractionStep)>>12));
    	fraction &= 4095;
       }      
      } else {
    	  while ((srcPtr < length) && (offset < len)){
            buffer [ offset++ ] += src [ srcPtr ] * volume;
            srcPtr += (wholeStep + ((fraction += fractionStep)>>12));
            fraction &= 4095;
          }
      } 

      channel.fraction = fraction;
      channel.samplePos = srcPtr;     
    } else {
      // A looping sample never ends: past loopStart+loopLength the pointer moves back by
      // loopLength and keeps the overshoot.
      int endPtr = channel.loopLength + channel.loopStart;

      if (channel.step < 4096) {
        for (int i = 0; i < len; i++) {
          if (srcPtr >= endPtr) srcPtr -= channel.loopLength;

          buffer [ offset++ ] += (src [ srcPtr ] * (4096 - fraction)
                                      + src [ srcPtr + 1 ] * fraction)
                  * volume>>12;
          srcPtr += (wholeStep + ((fraction += fractionStep)>>12));
          fraction &= 4095;
        }
      } else {
        for (int i = 0; i < len; i++) {
          if (srcPtr >= endPtr) srcPtr -= channel.loopLength;

          buffer [ offset++ ] += src [ srcPtr ] * volume;
          srcPtr += (wholeStep + ((fraction += fractionStep)>>12));
          fraction &= 4095;
        }
      }

      channel.fraction = fraction;
      channel.samplePos = srcPtr;
    }
  }

  /**
   * Initialises a new instance of <code>ModPlayer</code>.
   *
   * @param module	The module to play
   */
  public ModPlayer(AudioSample module) {
    this(module, false);
  }

  /**
   * Initialises a new instance of <code>ModPlayer</code>.
   *
   * @param module	The module to play
   * @param pal		Whether to start at tempo 145 instead of 125
   */
  public ModPlayer(AudioSample module, boolean pal) {
    this.module = module;

    if (pal) {
      initialSpeed = 6;
      initialTempo = 145;
    } else {
      initialSpeed = 6;
      initialTempo = 125;
    }
  }
  
 /**
  * Stops and waits for the player thread, then clears it so startThread can create a new one.
  */
 public synchronized void stopThread(){
	 if (playerThread != null){
       playerThread.stop(); 
       try{
       playerThread.join();
       } catch(InterruptedException e){ }
	   playerThread = null;
	  }
  }
  
 /**
  * Does nothing while a player thread exists, so repeated calls start only one.
  */
 public synchronized void startThread(){
	 if (playerThread == null){
       playerThread = new Thread(this);
       playerThread.start();
	  }
  }
  
 /**
  * The header has to reach the pipe before any sample bytes; run writes it first.
  */
 public void writeHeader(){
	 sink.write(sndHeader,0,sndHeader.length);
 }

  /**
   * Holds 65 volumes by 256 sample bytes: entry i scales the signed byte (byte)i by ampTable[i>>8]
   * and shifts by 8+mixShift.
   */
  public final void buildMixTable() {
    mixTable = new byte[ 65 * 256 ];

    for (int i = 0; i < mixTable.length; i++)
      mixTable [ i ] = (byte) (ampTable [ i>>8] * (byte) i
                                    >> (8 + mixShift));
  }

  public final void initPlayback(boolean cosineVolume) {

    ampTable = cosineVolume ? cosineTable : linearTable;

    // The mix runs at sampleRate*oversample, and playModule averages groups of oversample samples
    // back down before output.
    bufferLen = sampleRate * oversample;
    orderIndex = 0;

    tickCounter = defaultSpeed = initialSpeed;

    tempo = initialTempo;
    rowCounter = 64;
    jumpRow = 0;
    // At tempo 125: 24*125/60 = 50 ticks per second and 8013/50 = 160 samples per tick, before
    // oversampling.
    tickBufferLen = ((sampleRate / (((24 * tempo) / 60)))) * oversample;
    
    channelCount = module.channelCount;
    channels = new Channel[ channelCount ];

    for (int i = 0; i < (channels.length); i++) {
      channels [ i ] = new Channel();
    }

    if (module.extendedPeriods) {
      for (int i = 0; i < (module.instruments.length); i++) {
        Instrument instr = module.instruments [ i ];
        // pitchConstant depends on bufferLen, so it has to be computed after oversample and
        // sampleRate are final; step is later pitchConstant/period.
        instr.pitchConstant = (int) ((428L * instr.tuning << 8) / bufferLen);
        instr.minPeriod = 14;
        instr.maxPeriod = 1712;
      }
    } else {
      for (int i = 0; i < (module.instruments.length); i++) {
        Instrument instr = module.instruments [ i ];
        instr.pitchConstant = (int) (22748294283264L / (bufferLen
                                                   * (1536 - instr.tuning)));
        instr.minPeriod = 113;
        instr.maxPeriod = 856;
      }
    }

    // Each channel's volume is shifted down by more as the channel count grows: half above 4
    // channels, a quarter above 8.
    if (channelCount > 8)
      mixShift = 2;
    else if (channelCount > 4)
      mixShift = 1;
    else
      mixShift = 0;

      // Build the volume lookup table
      if (!tablesBuilt) 
    	  buildMixTable();
  }
  
  public void run(){
	  final int minBufSize = 800;
	  AudioStream stream = null;	  
	  try {
		  // The pipe, holding outputBufferSize bytes, carries the mixed bytes to the AudioStream
		  // read by the audio player.
		  sink = new PipeStream(outputBufferSize);
		  writeHeader();
		  stream = new AudioStream(sink);
		  // 800 zero bytes go in before the player starts, so it has data before the first tick is
		  // mixed.
		  for (int i = 0; i < minBufSize; i++)
		       sink.write((byte) 0);      
		  AudioPlayer.player.start(stream); 
		  // blocked is set only after the silence is written and the player has started.
		  sink.blocked = true;
		  playModule(false);	    
	   } catch (Exception e) {
		   e.printStackTrace();
		   return;
	} finally{
		// Stops the player's stream on both normal end and failure.
		AudioPlayer.player.stop(stream);
	}
  }
 
}
