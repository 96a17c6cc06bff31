/*
 * Muxes a raw video file's first track with PCM audio that it encodes to AAC into one MPEG-4 file,
 * on a background thread, reporting results to Unity through UnitySendMessage. Either Mux overload
 * stores the paths and volumes in static fields and starts a thread running process, which waits
 * briefly for the encode thread and then calls mux. mux runs three steps in order. initVideo adds
 * the video track, the audio method adds the audio track and starts the muxer, and muxVideo copies
 * the video samples. Every step reads the same static fields, so the values from the latest Mux
 * call are the ones used.
 */
package com.syvenia.androidvideorecording;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;

public class AudioVideoMuxer
{
	private static final String className = "AudioVideoMuxer";
	/**
	 * Each log level sends the message, prefixed with the class name, to the Unity object "Logger"
	 * under a different method name.
	 */
	static void Log(String logMessage) { UnityPlayer.UnitySendMessage("Logger", "ExternalLog", className + ":" + logMessage); }
  static void LogWarning(String logMessage) { UnityPlayer.UnitySendMessage("Logger", "ExternalLogWarning", className + ":" + logMessage); }
  static void LogError(String logMessage) { UnityPlayer.UnitySendMessage("Logger", "ExternalLogError", className + ":" + logMessage); }
		
	private static String COMPRESSED_AUDIO_FILE_MIME_TYPE = "audio/mp4a-latm";
	private static int COMPRESSED_AUDIO_FILE_BIT_RATE = 64000; // 64kbps

	/**
	 * Used both as the encoder's sample rate and as the divisor when turning byte counts into
	 * timestamps, so the raw input is taken as 16-bit mono at this rate.
	 */
	private static int SAMPLING_RATE = 48000;
	/**
	 * Size of the scratch arrays that hold each chunk read from the raw files; in the mixing loop
	 * it also sets how many bytes are mixed per chunk.
	 */
	private static int BUFFER_SIZE = 48000;
	
	/**
	 * MediaCodec's dequeue calls take their timeout in microseconds, so each wait here lasts at
	 * most 5000 µs.
	 */
	private static int CODEC_TIMEOUT_IN_MS = 5000;
	private static String rawAudioFile;
	private static String rawAudioFile1;
	private static String rawAudioFile2;
	private static float AudioVol1;
	private static float AudioVol2;
	private static String rawVideoFile;
	private static String muxedVideoFile;
	/**
	 * Polled by process through hasFinished before muxing may begin.
	 */
	private static AndroidVideoCapture.EncodeThread encodeThread;
	/**
	 * Set by the chosen Mux overload; mux uses it to pick the single-file or the two-file audio
	 * path.
	 */
	private static boolean multiAudio;
	/**
	 * Created in initVideo, read by muxVideo and released by mux on every path that follows
	 * initVideo.
	 */
	private static MediaExtractor videoExtractor;
	private static int videoTrackIndex;
	/**
	 * The callback targets stay null until AddCallback runs, and while null, callback sends
	 * nothing.
	 */
	private static String cbObjectName = null;
	private static String cbSuccessMethodName = null;
	private static String cbFailMethodName = null;
	
	/**
	 * Single-file variant: clears multiAudio so mux encodes only rawAudio, then starts a new
	 * thread for each call.
	 */
	public static void Mux(AndroidVideoCapture.EncodeThread eThread,
		String rawAudio,
		String rawVideo,
		String muxedVideo)
	{
		encodeThread = eThread;
		rawVideoFile = rawVideo;
		rawAudioFile = rawAudio;
		muxedVideoFile = muxedVideo;
		multiAudio = false;
		Thread thread = new Thread( process );
		thread.start();
	}
	
	/**
	 * Two raw audio files are mixed into one track using the given volumes as sample multipliers.
	 */
	public static void Mux(	AndroidVideoCapture.EncodeThread eThread, 
						String rawAudio1, float audioVol1, 
						String rawAudio2, float audioVol2, 
						String rawVideo, String muxedVideo)
	{
		encodeThread = eThread;
		rawVideoFile = rawVideo;
		rawAudioFile1 = rawAudio1;	AudioVol1 = audioVol1;
		rawAudioFile2 = rawAudio2;	AudioVol2 = audioVol2;
		muxedVideoFile = muxedVideo;
		multiAudio = true;
		Thread thread = new Thread( process );
		thread.start();
	}
		
	/**
	 * The names apply to every later callback; a null method name silences only that outcome.
	 */
	public static void AddCallback( String ObjectName, String SuccessMethodName, String FailMethodName )
	{
		cbObjectName = ObjectName;
		cbSuccessMethodName = SuccessMethodName;
		cbFailMethodName = FailMethodName;		
	}
	
	/**
	 * Sends message to the success or fail method on cbObjectName, depending on success.
	 */
	private static void callback( boolean success, String message )
	{
		if( success )
		{
			if( (cbObjectName != null) && (cbSuccessMethodName != null) )
			{
				UnityPlayer.UnitySendMessage(cbObjectName, cbSuccessMethodName, message );
			}				
		}
		else
		{
			if( (cbObjectName != null) && (cbFailMethodName != null) )
			{
				UnityPlayer.UnitySendMessage(cbObjectName, cbFailMethodName, message );
			}				
		}
	}
	
	/**
	 * Body of each mux thread; every failure ends in callback(false, ...) rather than an exception
	 * escaping the thread.
	 */
	private static Runnable process = new Runnable()
	{
		public void run() 
		{
			// Background priority keeps the mux work behind foreground threads.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			// Help us later in debugging by knowing whether the mux is waiting a while to happen
			if( encodeThread.hasFinished() == false )
			{
				Log( "Trying to Mux and Encoding hasn't finished yet, waiting..." );
						// Wait here until the encoding has finished but only for half a second
				long startTime = System.currentTimeMillis();
				// Polls every 10 ms. If encoding is still unfinished after 500 ms, it reports
				// failure and returns without creating the muxer or touching the output file.
				while( encodeThread.hasFinished() == false )
				{
					if( System.currentTimeMillis() - startTime > 500 )
					{
						callback( false, "Waited half a second for encoding to finish - giving up" );
						return;
					}
					else
					{
						try{Thread.sleep(10);}
						catch (InterruptedException e) {}
					}
				}
			}
			// This catch also covers failures thrown by the MediaMuxer constructor, before any
			// step has run.
			try { mux(); }
			catch( Exception e )
			{
				LogError("Caught an exception while trying to mux audio and video:"+e.toString());
				callback(false, "Caught an exception while trying to mux audio and video:"+e.toString() );
			}
		}
	};
	
	/**
	 * Order matters: the video track must be added before the audio step starts the muxer, because
	 * MediaMuxer accepts no new tracks after start. For the same reason, muxVideo writes only once
	 * the muxer has started.
	 */
	protected static void mux() throws Exception
    {		
		MediaMuxer mMuxer = new MediaMuxer( muxedVideoFile, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4 );
		try { initVideo( mMuxer ); }
		catch( Exception e )
		{
			LogError("Caught an exception while trying to init the video:"+e.toString());
			callback(false, "Caught an exception while trying to init the video:"+e.toString() );
			mMuxer.release();
			// videoExtractor is assigned at the start of initVideo, so any failure after that
			// point still leaves an extractor to release.
			videoExtractor.release();
			return;
		}
		try 
		{
			// The audio step also calls aMuxer.start() when the encoder reports its output format.
			if( multiAudio == false) compressAndMuxAudio( mMuxer );
			else compressAndMuxMultiAudio( mMuxer );
		}
		catch( Exception e )
		{
			LogError("Caught an exception while trying to compress and mux the audio:"+e.toString());
			callback(false, "Caught an exception while trying to compress and mux the audio:"+e.toString() );
			try { mMuxer.stop(); }
			catch( IllegalStateException ise ) {} // Occurs if the encoding didn't produce any output at all
			mMuxer.release();
			videoExtractor.release();
			return;
		}	
		try { muxVideo( mMuxer ); }
		catch( Exception e )
		{
			LogError("Caught an exception while trying to mux the video:"+e.toString());
			callback(false, "Caught an exception while trying to mux the video:"+e.toString() );
			// stop() throws when the muxer was never started or holds no samples; release() must
			// still run.
			try { mMuxer.stop(); }
			catch( IllegalStateException ise ) {}
			mMuxer.release();
			videoExtractor.release();
			return;
		}
		// Reached only when every step succeeded; only this path sends the success callback.
		mMuxer.stop();
		mMuxer.release();
		videoExtractor.release();
		callback( true, "Success" );
    }
    
    
    /**
     * Encodes the raw file to AAC-LC mono at 64 kbps, writing the encoded frames to the muxer as
     * they come out. Input feeding and output draining alternate until the encoder marks end of
     * stream.
     */
    @SuppressWarnings("deprecation")
	protected static void compressAndMuxAudio(MediaMuxer aMuxer) throws Exception 
    {
		File inputFile = new File( rawAudioFile );	
		FileInputStream fis = new FileInputStream(inputFile);

		MediaFormat mediaFormat = MediaFormat.createAudioFormat(COMPRESSED_AUDIO_FILE_MIME_TYPE, SAMPLING_RATE, 1); // SAMPLING_RATE = 48000
		mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
		mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, COMPRESSED_AUDIO_FILE_BIT_RATE);
		// Tells the encoder the largest input chunk to expect; each read is capped by the input
		// buffer's limit.
		mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);

		MediaCodec codec = MediaCodec.createEncoderByType(COMPRESSED_AUDIO_FILE_MIME_TYPE);
		codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		codec.start();

		// getInputBuffers and getOutputBuffers are deprecated APIs, which is why the method
		// suppresses deprecation warnings.
		ByteBuffer[] codecInputBuffers  = codec.getInputBuffers(); // Note: Array of buffers
		ByteBuffer[] codecOutputBuffers = codec.getOutputBuffers();

		MediaCodec.BufferInfo outBuffInfo = new MediaCodec.BufferInfo();
		byte[] tempBuffer = new byte[BUFFER_SIZE];
		boolean hasMoreData = true;
		double presentationTimeUs = 0;
		int audioTrackIdx = 0;
		int totalBytesRead = 0;
		int percentComplete = 0;

		do 
		{
			// Feed input until no input buffer is available
			int inputBufIndex = 0;
			// Fills input buffers until the codec has none free within the timeout, or the file is
			// used up.
			while ( inputBufIndex != MediaCodec.INFO_TRY_AGAIN_LATER && hasMoreData )
			{
				inputBufIndex = codec.dequeueInputBuffer(CODEC_TIMEOUT_IN_MS);

				// A negative index skips to the loop test, which ends feeding once the index is
				// INFO_TRY_AGAIN_LATER.
				if ( inputBufIndex < 0 )
					continue;
				ByteBuffer dstBuf = codecInputBuffers[inputBufIndex];

				dstBuf.clear();

				int bytesRead = fis.read(tempBuffer, 0, dstBuf.limit());
				// End of file is signalled by queueing an empty buffer flagged END_OF_STREAM;
				// after that no more input is fed.
				if (bytesRead == -1) 
				{ // -1 implies EOS
					hasMoreData = false;
					codec.queueInputBuffer(inputBufIndex, 0, 0, (long)presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
				} 
				else 
				{
					totalBytesRead += bytesRead;
					dstBuf.put(tempBuffer, 0, bytesRead);
					codec.queueInputBuffer(inputBufIndex, 0, bytesRead, (long)presentationTimeUs, 0);
					// Gives the timestamp of the next chunk from the total bytes so far: at 2
					// bytes per sample, 96000 bytes is 48000 samples, which is 1000000 µs at 48000
					// Hz.
					presentationTimeUs = ( (1000000l * (totalBytesRead / 2)) / SAMPLING_RATE );
				}
			}

			// drain encoded data and write to muxer
			int outputBufIndex = 0;
			// Drains every encoded buffer that is ready; the loop ends on the first timeout.
			while (outputBufIndex != MediaCodec.INFO_TRY_AGAIN_LATER) 
			{
				outputBufIndex = codec.dequeueOutputBuffer(outBuffInfo, CODEC_TIMEOUT_IN_MS);

				if (outputBufIndex >= 0) 
				{ // encoded sample
					ByteBuffer encodedData = codecOutputBuffers[outputBufIndex];
					// Position and limit narrow the buffer to this sample's bytes, so
					// writeSampleData copies only the payload.
					encodedData.position(outBuffInfo.offset);
					encodedData.limit(outBuffInfo.offset + outBuffInfo.size);

					// Codec-config buffers are dropped because the track format from
					// getOutputFormat already carries that data.
					if ( (outBuffInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 && outBuffInfo.size != 0 ) 
					{
						// Config frame
						codec.releaseOutputBuffer(outputBufIndex, false);
					}
					else
					{
						aMuxer.writeSampleData( audioTrackIdx, codecOutputBuffers[outputBufIndex], outBuffInfo );
						codec.releaseOutputBuffer(outputBufIndex, false);
					}
				}
				else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
				{ // Format should be to add audio track now
					mediaFormat = codec.getOutputFormat();
					Log("Output format changed - " + mediaFormat );
					// Video was added in initVideo, so both tracks exist when the muxer starts
					// here.
					audioTrackIdx = aMuxer.addTrack(mediaFormat);
					aMuxer.start();
				}
				else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
				{
					LogError("Output buffers changed during encode!");
				}
				else if (outputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER)
				{
					// Don't actually log this - its too spammy
				}
				else 
				{
					if( outputBufIndex != MediaCodec.INFO_TRY_AGAIN_LATER)
					{
						LogError("Unknown return code from dequeueOutputBuffer - " + outputBufIndex);
					}
				}
			}
			percentComplete = (int) Math.round(((float) totalBytesRead / inputFile.length()) * 100.0);
		} while ((outBuffInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0);
		// The muxer is left running; mux stops it once the video samples are written.
		codec.stop();
		codec.release();
		fis.close();	
    }

    /**
     * Same encode and drain pipeline as compressAndMuxAudio, but each input chunk is mixed from
     * two raw files, each scaled by its volume. The chunk is as long as the longer of the two
     * reads.
     */
    @SuppressWarnings("deprecation")
	protected static void compressAndMuxMultiAudio(MediaMuxer aMuxer) throws Exception 
    {
		File inputFile1 = new File( rawAudioFile1 );	
		FileInputStream fis1 = new FileInputStream(inputFile1);
		File inputFile2 = new File( rawAudioFile2 );	
		FileInputStream fis2 = new FileInputStream(inputFile2);

		MediaFormat mediaFormat = MediaFormat.createAudioFormat(COMPRESSED_AUDIO_FILE_MIME_TYPE, SAMPLING_RATE, 1); // SAMPLING_RATE = 48000
		mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
		mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, COMPRESSED_AUDIO_FILE_BIT_RATE);
		mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);

		MediaCodec codec = MediaCodec.createEncoderByType(COMPRESSED_AUDIO_FILE_MIME_TYPE);
		codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		codec.start();

		ByteBuffer[] codecInputBuffers  = codec.getInputBuffers(); // Note: Array of buffers
		ByteBuffer[] codecOutputBuffers = codec.getOutputBuffers();
		

		MediaCodec.BufferInfo outBuffInfo = new MediaCodec.BufferInfo();
		byte[] tempBuffer1 = new byte[BUFFER_SIZE];
		byte[] tempBuffer2 = new byte[BUFFER_SIZE];
		byte[] tempBuffer = new byte[BUFFER_SIZE];
		boolean hasMoreData = true;
		double presentationTimeUs = 0;
		int audioTrackIdx = 0;
		int totalBytesRead = 0;
		int percentComplete = 0;

		do 
		{
			// Feed input until no input buffer is available
			int inputBufIndex = 0;
			while ( inputBufIndex != MediaCodec.INFO_TRY_AGAIN_LATER && hasMoreData )
			{
				inputBufIndex = codec.dequeueInputBuffer(CODEC_TIMEOUT_IN_MS);

				if ( inputBufIndex < 0 )
					continue;
				ByteBuffer dstBuf = codecInputBuffers[inputBufIndex];

				dstBuf.clear();

				// Both files are read by the same amount, so their samples line up by position in
				// each chunk.
				int bytesRead1 = fis1.read(tempBuffer1, 0, dstBuf.limit());
				int bytesRead2 = fis2.read(tempBuffer2, 0, dstBuf.limit());
				
				// Mixes 16-bit little-endian samples: each sample is scaled by its volume, summed
				// and clamped to -32768..32767; e.g. 30000*1.0 + 30000*1.0 = 60000 is stored as
				// 32767.
				for( int i=0; i+1<BUFFER_SIZE; i+=2 )
				{
					int newSample;
					// Builds a signed sample from a little-endian pair. The low byte is masked,
					// and the short cast sign-extends the high byte: bytes 0x30, 0xFF give 0xFF30,
					// which is -208.
					int sample1 = (short) ((tempBuffer1[i+1] << 8) | (tempBuffer1[i] & 0xFF));
					int sample2 = (short) ((tempBuffer2[i+1] << 8) | (tempBuffer2[i] & 0xFF));
					if( bytesRead1 > i && bytesRead2 > i ) // If a sample doesn't exist from either then we get 0
					{						
						newSample = (int) (sample1 * AudioVol1 + sample2 * AudioVol2);
					}
					else if( bytesRead1 > i && bytesRead2 <= i ) newSample = (int) (sample1 * AudioVol1);
					else if( bytesRead1 <= i && bytesRead2 > i ) newSample = (int) (sample2 * AudioVol2);
					else newSample = 0;
					
					if( newSample > Short.MAX_VALUE ) newSample = Short.MAX_VALUE;
					if( newSample < Short.MIN_VALUE ) newSample = Short.MIN_VALUE;
					tempBuffer[i] = (byte) newSample;
					tempBuffer[i+1] = (byte) (newSample >> 8);
				}
				// The longer read sets the chunk length. -1 occurs only when both files have
				// ended. If one returns -1 and the other 4000, then 4000 bytes are queued, built
				// from the other file's samples alone.
				int bytesRead = bytesRead1 > bytesRead2 ? bytesRead1 : bytesRead2;
				
				if ( bytesRead == -1 ) 
				{ // -1 implies EOS
					hasMoreData = false;
					codec.queueInputBuffer(inputBufIndex, 0, 0, (long)presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
				} 
				else 
				{
					totalBytesRead += bytesRead;
					dstBuf.put(tempBuffer, 0, bytesRead);
					codec.queueInputBuffer(inputBufIndex, 0, bytesRead, (long)presentationTimeUs, 0);
					// Timestamps follow the mixed byte count with the same 2-bytes-per-sample rule
					// as the single-file path.
					presentationTimeUs = ( (1000000l * (totalBytesRead / 2)) / SAMPLING_RATE );
				}
			}

			// drain encoded data and write to muxer
			int outputBufIndex = 0;
			while (outputBufIndex != MediaCodec.INFO_TRY_AGAIN_LATER) 
			{
				outputBufIndex = codec.dequeueOutputBuffer(outBuffInfo, CODEC_TIMEOUT_IN_MS);

				if (outputBufIndex >= 0) 
				{
					ByteBuffer encodedData = codecOutputBuffers[outputBufIndex];
					encodedData.position(outBuffInfo.offset);
					encodedData.limit(outBuffInfo.offset + outBuffInfo.size);

					if ( (outBuffInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 && outBuffInfo.size != 0 ) 
					{
						codec.releaseOutputBuffer(outputBufIndex, false);
					}
					else
					{
						aMuxer.writeSampleData( audioTrackIdx, codecOutputBuffers[outputBufIndex], outBuffInfo );
						codec.releaseOutputBuffer(outputBufIndex, false);
					}
				}
				else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
				{
					mediaFormat = codec.getOutputFormat();
					Log("Output format changed - " + mediaFormat );
					audioTrackIdx = aMuxer.addTrack(mediaFormat);
					aMuxer.start();
				}
				else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
				{
					LogError("Output buffers changed during encode!");
				}
				else if (outputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER)
				{
					// Don't actually log this - its too spammy
				}
				else 
				{
					if( outputBufIndex != MediaCodec.INFO_TRY_AGAIN_LATER)
					{
						LogError("Unknown return code from dequeueOutputBuffer - " + outputBufIndex);
					}
				}
			}
			percentComplete = (int) Math.round(((float) totalBytesRead / (inputFile1.length() > inputFile2.length() ? inputFile1.length() : inputFile2.length() )) * 100.0);
		} while ((outBuffInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0);
		codec.stop();
		codec.release();
		fis1.close();	
		fis2.close();	
    }
	
	/**
	 * Opens rawVideoFile and adds only its first track to the muxer. A file with no tracks throws,
	 * which mux reports as a failure.
	 */
	protected static void initVideo( MediaMuxer aMuxer ) throws Exception
	{
		videoExtractor = new MediaExtractor();
		
		videoExtractor.setDataSource(rawVideoFile);

		int trackCount = videoExtractor.getTrackCount();
		if( trackCount < 1 ) throw new Exception("Video had no tracks");
		
		// Just use the first track
		videoExtractor.selectTrack(0);
		
		MediaFormat inputFormat = videoExtractor.getTrackFormat(0);
		// The returned index is kept for muxVideo's writeSampleData calls.
		videoTrackIndex = aMuxer.addTrack(inputFormat);
	}
	
	/**
	 * Copies the selected video track's samples unchanged into the muxer, until the extractor has
	 * no data left.
	 */
	protected static void muxVideo( MediaMuxer aMuxer ) throws Exception
	{
		// Each video sample is read whole into this 256 KiB buffer.
		int maxChunkSize = 262144;
		ByteBuffer videoBuf = ByteBuffer.allocate(maxChunkSize);
		boolean sawEOS = false;

		MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
		bufferInfo.offset = 0;

		while( !sawEOS )
		{
			// readSampleData returns a negative size once the track is exhausted, which ends the
			// loop.
			bufferInfo.size = videoExtractor.readSampleData(videoBuf, 0);
			
			if (bufferInfo.size < 0) 
			{
				sawEOS = true;
			} 
			else 
			{
				bufferInfo.presentationTimeUs = videoExtractor.getSampleTime();
				// The sample's own time and flags are copied, so timing and key-frame marks carry
				// over into the output.
				bufferInfo.flags = videoExtractor.getSampleFlags();

				aMuxer.writeSampleData(videoTrackIndex, videoBuf, bufferInfo);
				// Moves to the next sample; without it the same sample would be read forever.
				videoExtractor.advance();
			}
		}
	}
}
