/*
 * Moves selected codec calls onto a dedicated handler thread so the caller does not block inside
 * the codec for them. Each of four operations has one context whose state goes from READY to
 * QUEUED on the caller side, then to PROCESSING and DONE in processPending on the handler thread,
 * with state changes made under lock and waiters woken by notifyAll. Dequeues are polled: one call
 * posts the work and returns INFO_TRY_AGAIN_LATER, and a later call collects the result. Handler
 * failures are parked in the context and rethrown on the caller's next call; release() resets
 * queued work before releasing the codec and stopping the thread.
 */
package com.google.android.exoplayer2.mediacodec;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import ini.dcm.mediaplayer.ibis.MediaLog;

import java.util.LinkedList;

class ThreadedMediaCodec extends ForwardingCodec {
	/**
	 * Single request slot reused for every call of one operation; the caller fills it while it is
	 * READY or DONE, and the handler thread then runs it.
	 */
	private static class CodecContext {		
		/**
		 * QUEUED means posted but not started, PROCESSING means the delegate call is running, and
		 * DONE means the result can be collected or the slot refilled.
		 */
		public enum State { READY, QUEUED, PROCESSING, DONE };
		
		public State state = State.READY;
		/**
		 * Exception thrown by the handler's delegate call, held until throwPendingError rethrows
		 * and clears it on the caller's next call.
		 */
		public Exception error;
	}	
		
	/**
	 * timeUs is the timeout handed to the delegate dequeue; result holds the buffer index or INFO_
	 * code that call returned.
	 */
	private static class DequeueInputContext extends CodecContext {		
		private long timeUs;
		private int result;
	}
	
	private static class QueueInputContext extends CodecContext {
		private int index;
		private int offset;
		private int size;
		private long timeUs;
		private int flags;
		private boolean encrypted;
		private MediaCodec.CryptoInfo cryptoInfo;
		/**
		 * FIFO of further queue requests; only the list of the shared queueInputContext is used,
		 * with its entries acting as plain records.
		 */
		private final LinkedList<QueueInputContext> pending = new LinkedList<QueueInputContext>();
	}
	
	private static class DequeueOutputContext extends CodecContext {	
		/**
		 * Caller's BufferInfo kept by reference and filled on the handler thread, so the info for
		 * a returned index lands in the object passed when the dequeue was queued, not in the one
		 * passed to the collecting call.
		 */
		private MediaCodec.BufferInfo bufferInfo;
		private long timeUs;
		private int result;
	}
	
	private static class ReleaseOutputContext extends CodecContext {
		private int index;
		private boolean render;
		private long timestampUs;
		/**
		 * Chooses the delegate overload: true releases with timestampUs, false releases with the
		 * render flag.
		 */
		private boolean timestamped;
		private final LinkedList<ReleaseOutputContext> pending = new LinkedList<ThreadedMediaCodec.ReleaseOutputContext>();
	}
	
	/**
	 * Completion flag for a message whose sender blocks in sendAndWait; handleMessage sets
	 * completed under lock once the command has run.
	 */
	static class MessageSignal {
		boolean waitRequested;
		boolean completed;
	}
	
	/**
	 * Deep-copies CryptoInfo because the queued request runs on the handler thread after
	 * queueSecureInputBuffer has already returned to the caller, who may refill the same object.
	 */
	private static class CryptoInfoCopier {
		static MediaCodec.CryptoInfo copyCryptoInfo(MediaCodec.CryptoInfo info) {
			if (info == null) {
				return null;
			}
			MediaCodec.CryptoInfo copy = new MediaCodec.CryptoInfo();
			copy.set(
					info.numSubSamples,
					copyInts(info.numBytesOfClearData,
							info.numSubSamples),
					copyInts(info.numBytesOfEncryptedData,
							info.numSubSamples), copyBytes(info.key),
					copyBytes(info.iv), info.mode);
			return copy;
		}
		
		static byte[] copyBytes(byte[] bytes) {
			// Passes the full length so every byte is copied; a null array gives length 0 and the
			// overload returns null.
			final int length = (bytes != null ? bytes.length : 0);
			return copyBytes(bytes, length);
		}
		
		static byte[] copyBytes(byte[] bytes, int length) {
			if (bytes == null) {
				return null;
			}
			byte[] result = new byte[bytes.length];
			System.arraycopy(bytes, 0, result, 0,
					Math.min(bytes.length, length));
			return result;
		}
		
		/**
		 * The copy keeps the source length but fills only the first length entries, leaving the
		 * rest zero; for example a 4-entry array with numSubSamples 2 gets entries 0 and 1 copied
		 * and entries 2 and 3 zero. Null stays null.
		 */
		static int[] copyInts(int[] ints, int length) {
			if (ints == null) {
				return null;
			}
			int[] result = new int[ints.length];
			System.arraycopy(ints, 0, result, 0,
					Math.min(ints.length, length));
			return result;
		}
	}
	
	class CodecHandler extends Handler {
		private CodecHandler(Looper looper) {
			super(looper);
		}
		
		/**
		 * Puts the slot back to READY rather than DONE, so no stale result is returned and the
		 * caller's next call hits throwPendingError; notifyAll wakes callers waiting for the slot.
		 */
		private void completeWithError(CodecContext context, Exception error) {
			synchronized (lock) {
				context.error = error;
				context.state = CodecContext.State.READY;
				lock.notifyAll();
			}
		}

		/**
		 * Visits the four slots in fixed order, dequeue input, queue input, dequeue output,
		 * release output, and runs each one found QUEUED; one message can serve several slots, and
		 * a message that finds none queued does nothing.
		 */
		private void processPending() {			
			if (dequeueInputContext.state == CodecContext.State.QUEUED) {
				final DequeueInputContext dequeueInput = dequeueInputContext;
				
				try {
					synchronized (lock) {
						dequeueInput.state = CodecContext.State.PROCESSING;
					}
					
					// The delegate is entered under delegateLock when one was supplied and called
					// directly otherwise; either way the call runs outside lock, so callers keep
					// polling and get INFO_TRY_AGAIN_LATER meanwhile.
					if (delegateLock != null) {
						synchronized (delegateLock) {
							dequeueInput.result = delegate.dequeueInputBuffer(
									dequeueInput.timeUs);
						}							
					} else {
						dequeueInput.result = delegate.dequeueInputBuffer(
								dequeueInput.timeUs);
					}
					
					synchronized (lock) {
						// DONE plus notifyAll publishes the result; the caller's next
						// dequeueInputBuffer returns it and resets the slot.
						dequeueInput.state = CodecContext.State.DONE;
						lock.notifyAll();
					}	
				} catch (Exception e) {
					completeWithError(dequeueInput, e);
				}
			}
			
			if (queueInputContext.state == CodecContext.State.QUEUED) {
				final QueueInputContext queueInput = queueInputContext;

				try {
					synchronized (lock) {
						queueInput.state = CodecContext.State.PROCESSING;
					}
					
					if (queueInput.encrypted) {
						long t1, t2;
						if (delegateLock != null) {
							synchronized (delegateLock) {
								t1 = System.currentTimeMillis();
								delegate.queueSecureInputBuffer(queueInput.index, queueInput.offset,
										queueInput.cryptoInfo, queueInput.timeUs, queueInput.flags);
								t2 = System.currentTimeMillis();
							}
						} else {
							t1 = System.currentTimeMillis();
							delegate.queueSecureInputBuffer(queueInput.index, queueInput.offset,
									queueInput.cryptoInfo, queueInput.timeUs, queueInput.flags);
							t2 = System.currentTimeMillis();
						}
						// Secure queues are timed and their wall-clock duration logged; when
						// delegateLock is used the timing starts inside it, so the wait for the
						// lock is not counted.
						MediaLog.logWallTime(t1, t2);
					} else {
						if (delegateLock != null) {
							synchronized (delegateLock) {
								delegate.queueInputBuffer(queueInput.index, queueInput.offset,
										queueInput.size, queueInput.timeUs, queueInput.flags);
							}
						} else {
							delegate.queueInputBuffer(queueInput.index, queueInput.offset,
									queueInput.size, queueInput.timeUs, queueInput.flags);
						}
					}
					
					synchronized (lock) {						
						queueInput.state = CodecContext.State.DONE;
						// Before waking callers, the next pending entry, if any, is copied into
						// the slot and re-queued with its own message, since one processPending
						// pass runs each slot at most once.
						final QueueInputContext nextEntry = queueInput.pending.poll();
						if (nextEntry != null) {
							queueInput.state = CodecContext.State.QUEUED;
							queueInput.index = nextEntry.index;
							queueInput.offset = nextEntry.offset;
							queueInput.size = nextEntry.size;
							queueInput.cryptoInfo = nextEntry.cryptoInfo;
							queueInput.timeUs = nextEntry.timeUs;
							queueInput.flags = nextEntry.flags;
							queueInput.encrypted = nextEntry.encrypted;
							sendEmptyMessage(CMD_PROCESS_PENDING);
						}
						lock.notifyAll();
					}
				} catch (Exception e) {
					completeWithError(queueInput, e);
				}	
			}

			if (dequeueOutputContext.state == CodecContext.State.QUEUED) {
				final DequeueOutputContext dequeueOutput = dequeueOutputContext;
				try {
					synchronized (lock) {
						dequeueOutput.state = CodecContext.State.PROCESSING;
					}
					
					if (delegateLock != null) {
						synchronized (delegateLock) {
							dequeueOutput.result = delegate.dequeueOutputBuffer(
									dequeueOutput.bufferInfo, dequeueOutput.timeUs);
						}
					} else {
						dequeueOutput.result = delegate.dequeueOutputBuffer(
								dequeueOutput.bufferInfo, dequeueOutput.timeUs);
					}
					
					synchronized (lock) {
						dequeueOutput.state = CodecContext.State.DONE;
						lock.notifyAll();
					}
				} catch (Exception e) {
					completeWithError(dequeueOutput, e);
				}
			}
			
			if (releaseOutputContext.state == CodecContext.State.QUEUED) {
				final ReleaseOutputContext releaseOutput = releaseOutputContext;
				try {
					final boolean timestamped;
					// The state change and the read of timestamped share one lock hold, as the
					// caller writes timestamped while filling the slot.
					synchronized (lock) {
						releaseOutput.state = CodecContext.State.PROCESSING;
						timestamped = releaseOutput.timestamped;
					}
					
					if (timestamped) {
						if (delegateLock != null) {
							synchronized (delegateLock) {
								delegate.releaseOutputBuffer(releaseOutput.index, releaseOutput.timestampUs);
							}
						} else {
							delegate.releaseOutputBuffer(releaseOutput.index, releaseOutput.timestampUs);
						}
					} else {
						if (delegateLock != null) {
							synchronized (delegateLock) {
								delegate.releaseOutputBuffer(releaseOutput.index, releaseOutput.render);
							}
						} else {
							delegate.releaseOutputBuffer(releaseOutput.index, releaseOutput.render);
						}
					}
					
					synchronized (lock) {
						releaseOutput.state = CodecContext.State.DONE;
						final ReleaseOutputContext nextEntry = releaseOutput.pending.poll();
						if (nextEntry != null) {
							releaseOutput.state = CodecContext.State.QUEUED;
							releaseOutput.timestamped = nextEntry.timestamped;
							releaseOutput.index = nextEntry.index;
							releaseOutput.render = nextEntry.render;
							releaseOutput.timestampUs = nextEntry.timestampUs;
							sendEmptyMessage(CMD_PROCESS_PENDING);
						}
						lock.notifyAll();
					}
				} catch (Exception e) {
					completeWithError(releaseOutput, e);
				}
			}		
		}
		
		/**
		 * Runs on the handler thread through CMD_RESET, so it comes after every message posted
		 * earlier; it abandons queued dequeues and input, but output buffers still awaiting
		 * release are handed back to the codec unrendered.
		 */
		void reset() {
			synchronized (lock) {
				if (dequeueInputContext.state != CodecContext.State.READY) {
					dequeueInputContext.state = CodecContext.State.READY;
				}

				if (queueInputContext.state != CodecContext.State.READY) {
					queueInputContext.state = CodecContext.State.READY;
					queueInputContext.pending.clear();
				}
						
				if (dequeueOutputContext.state != CodecContext.State.READY) {
					dequeueOutputContext.state = CodecContext.State.READY;
				}

				if (releaseOutputContext.state != CodecContext.State.READY) {
					// Only a QUEUED release has not reached the codec yet; a DONE one has already
					// been released.
					if (releaseOutputContext.state == CodecContext.State.QUEUED) {
						if (delegateLock != null) {
							synchronized (delegateLock) {
								delegate.releaseOutputBuffer(releaseOutputContext.index, false);
							}
						} else {
							delegate.releaseOutputBuffer(releaseOutputContext.index, false);
						}
					}
					releaseOutputContext.state = CodecContext.State.READY;
					while (!releaseOutputContext.pending.isEmpty()) {
						final ReleaseOutputContext nextEntry = releaseOutputContext.pending.poll();
						if (delegateLock != null) {
							synchronized (delegateLock) {
								delegate.releaseOutputBuffer(nextEntry.index, false);
							}
						} else {
							delegate.releaseOutputBuffer(nextEntry.index, false);
						}
					}
				}

				// Wakes callers blocked in queueInput or releaseOutputBuffer, who now find READY
				// slots.
				lock.notifyAll();
			}
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case CMD_PROCESS_PENDING:
				processPending();
				break;
			case CMD_RESET:
				reset();
				break;
			}
			
			// Signalled after the command so a sendAndWait caller resumes only once the command
			// has fully run on the handler thread.
			if (msg.obj instanceof MessageSignal &&
					((MessageSignal)msg.obj).waitRequested) {
				synchronized (lock) {
					((MessageSignal)msg.obj).completed = true;					
					lock.notifyAll();
				}
			}
		}
	}
		
	/**
	 * Message codes handled by handleMessage; any other code runs nothing but still completes a
	 * waiting signal.
	 */
	private final static int CMD_PROCESS_PENDING = 1;
	private final static int CMD_RESET = 3;
	
	private final boolean dequeueInputThreaded;
	private final boolean queueInputThreaded;
	private final boolean dequeueOutputThreaded;
	private final boolean releaseOutputThreaded;
	/**
	 * Both are false, so queueInput and the timestamped releaseOutputBuffer wait for a free slot
	 * instead of adding to a pending list; the render-flag release does not check these flags.
	 */
	private final boolean pendingInputEnabled;
	private final boolean pendingOutputEnabled;
	
	private final DequeueInputContext dequeueInputContext;
	private final QueueInputContext queueInputContext;
	private final DequeueOutputContext dequeueOutputContext;
	private final ReleaseOutputContext releaseOutputContext;	
	
	private final Handler handler;
	/**
	 * Monitor for the contexts' state handoff and pending lists, and for every wait and notifyAll
	 * call in this class.
	 */
	private final Object lock = new Object();
	/**
	 * Optional monitor shared with other code; when non-null, delegate calls made by this class's
	 * overrides and handler are wrapped in it, and when null they go straight through.
	 */
	private final Object delegateLock;
	
	ThreadedMediaCodec(CodecWrapper delegate, int options, Object delegateLock) {
		super(delegate);
		
		// option bits select which codec calls run on the handler thread
		dequeueInputThreaded = (options & 0x10) != 0;
		queueInputThreaded = (options & 0x20) != 0;
		dequeueOutputThreaded = (options & 0x40) != 0;
		releaseOutputThreaded = (options & 0x80) != 0;
		pendingInputEnabled = false;
		pendingOutputEnabled = false;
		
		dequeueInputContext = new DequeueInputContext();
		queueInputContext = new QueueInputContext();
		dequeueOutputContext = new DequeueOutputContext();
		releaseOutputContext = new ReleaseOutputContext();
				
		this.delegateLock = delegateLock;
		
		// Each wrapper starts its own handler thread, which lives until release() quits its
		// looper.
		HandlerThread handlerThread = new HandlerThread("ThreadedCodec");
		handlerThread.start();
		handler = new CodecHandler(handlerThread.getLooper());
	}
	
	/**
	 * Posts a command and blocks until the handler has run it.
	 */
	private void sendCommand(int cmd) {
		final Message msg = handler.obtainMessage(cmd);
		sendAndWait(msg);
	}
	
	private void sendAndWait(Message msg) {
		final MessageSignal signal = new MessageSignal();
		signal.waitRequested = true;
		msg.obj = signal;

		// The message is sent while holding lock, and the handler needs lock to set completed, so
		// the notification cannot arrive before this thread is waiting.
		synchronized (lock) {
			try {
				handler.sendMessage(msg);

				while (!signal.completed) {
					lock.wait();
				}
			} catch (InterruptedException e) {
				MediaLog.error("MediaCodecWrapper", "Threaded codec work is interrupted");
			}
		}
	}
	
	/**
	 * Rethrows a stored handler error once, clearing it first; runtime exceptions are thrown as is
	 * and checked ones are wrapped in IllegalStateException.
	 */
	private static void throwPendingError(CodecContext context) throws RuntimeException {
		if (context.error != null) {
			Exception e = context.error;
			context.error = null;
			if (e instanceof RuntimeException) {
				throw (RuntimeException)e;
			} else {
				throw new IllegalStateException(e);
			}
		}
	}
	
	private void queueInput(boolean encrypted, int index, int offset, int size,
							MediaCodec.CryptoInfo cryptoInfo, long timeUs, int flags)
			throws MediaCodec.CryptoException {
		// Blocks under lock until the slot is READY or DONE, then fills it and posts processing
		// without waiting for the delegate call; a stored error is rethrown on each wake-up before
		// the slot is checked.
		synchronized (lock) {
			try {
				while (true) {
					throwPendingError(queueInputContext);

					if (queueInputContext.state == CodecContext.State.DONE
							|| queueInputContext.state == CodecContext.State.READY) {
						queueInputContext.state = CodecContext.State.QUEUED;
						queueInputContext.index = index;
						queueInputContext.offset = offset;
						queueInputContext.size = size;
						// Copied because the handler reads it after this method has returned.
						queueInputContext.cryptoInfo = CryptoInfoCopier.copyCryptoInfo(cryptoInfo);
						queueInputContext.timeUs = timeUs;
						queueInputContext.flags = flags;
						queueInputContext.encrypted = encrypted;
						handler.obtainMessage(CMD_PROCESS_PENDING).sendToTarget();
						break;
					} else if (pendingInputEnabled) {
						final QueueInputContext pending = new QueueInputContext();
						pending.state = CodecContext.State.QUEUED;
						pending.index = index;
						pending.offset = offset;
						pending.size = size;
						pending.cryptoInfo = CryptoInfoCopier.copyCryptoInfo(cryptoInfo);
						pending.timeUs = timeUs;
						pending.flags = flags;
						pending.encrypted = encrypted;
						queueInputContext.pending.add(pending);
						break;
					}

					// Woken by notifyAll when the handler finishes, fails or resets.
					lock.wait();
				}
			} catch (InterruptedException e) {
				MediaLog.error("MediaCodecWrapper", "Threaded queueInputBuffer is interrupted");
			}
		}
	}
	
	@Override
	public int dequeueInputBuffer(long timeUs) {
		// Not threaded: the call runs on the caller's thread, under delegateLock if one was
		// supplied.
		if (!dequeueInputThreaded) {
			if (delegateLock != null) {
				synchronized (delegateLock) {
					return delegate.dequeueInputBuffer(timeUs);
				}
			} else {
				return delegate.dequeueInputBuffer(timeUs);
			}
		}
		
		synchronized (lock) {
			throwPendingError(dequeueInputContext);
			
			// Polling handshake: with a READY slot the request is posted and this call returns
			// INFO_TRY_AGAIN_LATER; calls made while QUEUED or PROCESSING also return it; once
			// DONE, the next call returns the index, e.g. 3, and resets to READY. The timeUs of
			// that collecting call is not used.
			if (dequeueInputContext.state == CodecContext.State.READY) {
				dequeueInputContext.state = CodecContext.State.QUEUED;
				dequeueInputContext.timeUs = timeUs;				
				handler.obtainMessage(CMD_PROCESS_PENDING).sendToTarget();
			} else if (dequeueInputContext.state == CodecContext.State.DONE) {
				dequeueInputContext.state = CodecContext.State.READY;
				return dequeueInputContext.result;
			}
			
			return MediaCodec.INFO_TRY_AGAIN_LATER;
		}
	}

	@Override
	public int dequeueOutputBuffer(MediaCodec.BufferInfo bufferInfo, long timeUs) {
		// Same polling handshake as dequeueInputBuffer, with the BufferInfo stored for the handler
		// to fill.
		if (!dequeueOutputThreaded) {
			if (delegateLock != null) {
				synchronized (delegateLock) {
					return delegate.dequeueOutputBuffer(bufferInfo, timeUs);
				}
			} else {
				return delegate.dequeueOutputBuffer(bufferInfo, timeUs);
			}
		}
		
		synchronized (lock) {
			throwPendingError(dequeueOutputContext);
			
			if (dequeueOutputContext.state == CodecContext.State.READY) {
				dequeueOutputContext.state = CodecContext.State.QUEUED;
				dequeueOutputContext.bufferInfo = bufferInfo;
				dequeueOutputContext.timeUs = timeUs;
				handler.obtainMessage(CMD_PROCESS_PENDING).sendToTarget();
			} else if (dequeueOutputContext.state == CodecContext.State.DONE) {
				dequeueOutputContext.state = CodecContext.State.READY;
				return dequeueOutputContext.result;
			}
			
			return MediaCodec.INFO_TRY_AGAIN_LATER;
		}
	}

	@Override
	public void queueInputBuffer(int index, int offset, int size, long timeUs,
								 int flags) throws MediaCodec.CryptoException {
		if (!queueInputThreaded) {
			if (delegateLock != null) {
				synchronized (delegateLock) {
					delegate.queueInputBuffer(index, offset, size, timeUs, flags);
				}
			} else {
				delegate.queueInputBuffer(index, offset, size, timeUs, flags);
			}
			return;
		}

		// Plain input carries no CryptoInfo.
		queueInput(false, index, offset, size, null, timeUs, flags);
	}
	
	@Override
	public void queueSecureInputBuffer(int index, int offset,
			MediaCodec.CryptoInfo cryptoInfo, long timeUs, int flags)
			throws MediaCodec.CryptoException {
		if (!queueInputThreaded) {
			long t1, t2;
			if (delegateLock != null) {
				synchronized (delegateLock) {
					t1 = System.currentTimeMillis();
					delegate.queueSecureInputBuffer(index, offset, cryptoInfo, timeUs, flags);
					t2 = System.currentTimeMillis();
				}
			} else {
				t1 = System.currentTimeMillis();
				delegate.queueSecureInputBuffer(index, offset, cryptoInfo, timeUs, flags);
				t2 = System.currentTimeMillis();
			}
			MediaLog.logWallTime(t1, t2);
			return;
		}

		// size is 0 because the handler's secure path does not use it.
		queueInput(true, index, offset, 0, cryptoInfo, timeUs, flags);
	}
			
	@Override
	public void releaseOutputBuffer(int index, long timestampUs) {
		if (!releaseOutputThreaded) {
			if (delegateLock != null) {
				synchronized (delegateLock) {
					delegate.releaseOutputBuffer(index, timestampUs);
				}
			} else {
				delegate.releaseOutputBuffer(index, timestampUs);
			}
			return;
		}
		
		// The timestamped release waits for a free slot like queueInput, since
		// pendingOutputEnabled is false.
		final ReleaseOutputContext releaseOutput = releaseOutputContext;		
		synchronized (lock) {
			try {
				while (true) {					
					throwPendingError(releaseOutput);
	
					if (releaseOutput.state == CodecContext.State.DONE || 
							releaseOutput.state == CodecContext.State.READY) {
						releaseOutput.state = CodecContext.State.QUEUED;
						releaseOutput.index = index;
						releaseOutput.timestamped = true;
						releaseOutput.timestampUs = timestampUs;
						handler.obtainMessage(CMD_PROCESS_PENDING).sendToTarget();
						break;
					} else if (pendingOutputEnabled) {
						final ReleaseOutputContext pending = new ReleaseOutputContext();
						pending.state = CodecContext.State.QUEUED;
						pending.index = index;
						pending.timestamped = true;
						releaseOutputContext.timestampUs = timestampUs;
						releaseOutputContext.pending.add(pending);
						break;
					}
					
					lock.wait();
				}
			} catch (InterruptedException e) {
				MediaLog.error("MediaCodecWrapper", "Threaded releaseOutputBuffer is interrupted");
			}
		}
	}

	@Override
	public void releaseOutputBuffer(int index, boolean render) {
		if (!releaseOutputThreaded) {
			if (delegateLock != null) {
				synchronized (delegateLock) {
					delegate.releaseOutputBuffer(index, render);
				}
			} else {
				delegate.releaseOutputBuffer(index, render);
			}
			return;
		}
		
		synchronized (lock) {
			throwPendingError(releaseOutputContext);
	
			if (releaseOutputContext.state == CodecContext.State.DONE ||
					releaseOutputContext.state == CodecContext.State.READY) {
				releaseOutputContext.state = CodecContext.State.QUEUED;
				releaseOutputContext.index = index;
				releaseOutputContext.timestamped = false;
				releaseOutputContext.render = render;
				handler.obtainMessage(CMD_PROCESS_PENDING).sendToTarget();
			} else {
				final ReleaseOutputContext pending = new ReleaseOutputContext();
				pending.state = CodecContext.State.QUEUED;
				pending.index = index;
				pending.timestamped = false;
				pending.render = render;
				releaseOutputContext.pending.add(pending);
			}
		}
	}
	
	@Override	
	public void configure(MediaFormat format, Surface surface,
						  MediaCrypto crypto, int flags) {
		// configure is not threaded; it runs on the caller's thread.
		MediaLog.debug("MediaCodecWrapper", "configure: format=" + format +
				" surface=" + surface + " crypto=" + crypto +
				" flags=" + Integer.toHexString(flags));		
		if (delegateLock != null) {
			synchronized (delegateLock) {
				delegate.configure(format, surface, crypto, flags);
			}
		} else { 
			delegate.configure(format, surface, crypto, flags);
		}
	}
	
	@Override
	public void release() {
		// Reset first and synchronously, so output buffers still awaiting release go back to the
		// codec before it is released.
		sendCommand(CMD_RESET);

		if (delegateLock != null) {
			synchronized (delegateLock) {
				delegate.release();
			}
		} else {
			delegate.release();
		}
		
		// Then drop any leftover messages and stop the handler thread; messages posted after the
		// looper quits are not processed.
		handler.removeCallbacksAndMessages(null);
		handler.getLooper().quit();
	}
}
