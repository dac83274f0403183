package com.renlano.LANmote.server;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Serves a listening socket on the specified port and handles incoming messages in a non-blocking way.
 */
public abstract class SocketServer {

	private enum State {
		STOPPED,
		STOPPING,
		RUNNING
	}

	/**
	 * 0x1000 = 4096 bytes, the 4 KB the one-argument constructor promises.
	 */
	private static short DEFAULT_BUFFER_SIZE = 0x1000;

	private final int port;
	private final Config config;
	private final AtomicReference<State> state;
	private final int readBufferSize;
	private final Map<SelectionKey, ByteBuffer> pendingBuffers;

	/**
	 * Initialize a socket server serve object to listen to the given port. Uses the default configuration and a buffer
	 * of 4 KB.
	 *
	 * @param port port to listen to
	 */
	protected SocketServer(final int port) {
		this(port, new DefaultConfig(), DEFAULT_BUFFER_SIZE);
	}

	/**
	 * Initialize a socket server serve object given the port to listen on, a particular configuration object and
	 * buffer size.
	 *
	 * @param port            port to listen to
	 * @param config          a (custom) configuration object
	 * @param readBufferSize  size of the read buffer
	 */
	protected SocketServer(final int port, final Config config, final int readBufferSize) {
		pendingBuffers = new HashMap<>();
		state = new AtomicReference<>(State.STOPPED);
		this.port = port;
		this.config = config;
		this.readBufferSize = readBufferSize;
	}

	/**
	 * Called with data read from a client.
	 *
	 * @param readBuffer read buffer containing data to process
	 * @return a buffer containing the processing result - will be sent to the client; null cancels the key
	 */
	protected abstract ByteBuffer process(final ByteBuffer readBuffer);

	/**
	 * Starts serving on the given port passed to the constructor, continuously handling incoming new client
	 * connections. This method blocks until serving is stopped through the {@code stop} method.
	 */
	public void serve() {
		// check if still running - successful if not
		if (!state.compareAndSet(State.STOPPED, State.RUNNING)) {
			// Reached while RUNNING or STOPPING; the active serve call keeps the selector and this
			// call returns at once.
			onStateChanged(true);
			return;
		}

		Selector selector = null;
		ServerSocketChannel serverChannel = null;

		try {
			selector = Selector.open();
			serverChannel = ServerSocketChannel.open();

			final ServerSocket ss = serverChannel.socket();
			// This must be set before bind to take effect; it lets a restart rebind a port still
			// in TIME_WAIT.
			ss.setReuseAddress(true);
			ss.bind(new InetSocketAddress(port));

			serverChannel.configureBlocking(false);
			serverChannel.register(selector, SelectionKey.OP_ACCEPT);

			onStateChanged(false);

			// stop() only moves the state to STOPPING. This loop exits within about one 100 ms
			// select timeout, and the finally block then sets STOPPED.
			while (state.get() == State.RUNNING) {
				try {
					// waits for new IO. timeouts so state can be checked again
					selector.select(100);

					//noinspection Convert2streamapi
					for (final Iterator<SelectionKey> i = selector.selectedKeys().iterator(); i.hasNext(); ) {
						final SelectionKey key = i.next();

						try {
							// The key is removed first because the selector never clears the
							// selected set; a key left in it would be handled again on the next
							// pass.
							i.remove();

							if (!key.isValid()) {
								continue;
							}

							if (key.isConnectable()) {
								((SocketChannel) key.channel()).finishConnect();
							}

							if (key.isAcceptable()) {
								// new connection established, handle it
								final SocketChannel acceptChannel = serverChannel.accept();
								acceptChannel.configureBlocking(false);

								final Socket sock = acceptChannel.socket();
								sock.setTcpNoDelay(true);

								onAccepted(acceptChannel.register(selector, SelectionKey.OP_READ));
							}

							if (key.isReadable()) {
								final ByteBuffer readBuffer = ByteBuffer.allocate(readBufferSize);
								if (((ReadableByteChannel) key.channel()).read(readBuffer) < 0) {
									// The client closed the connection: end it on this side too.
									dropKey(key);
									key.channel().close();
									continue;
								}

								if (key.isReadable()) {
									// process gets the buffer unflipped, with its position at the
									// end of the bytes read. It must return its result the same
									// way, because the send methods flip it.
									final ByteBuffer resultBuffer = process(readBuffer);

									if (resultBuffer != null) {
										// Results under 300 bytes go out in one write and the
										// connection stays open; larger ones are written in full
										// and the connection is closed.
										if (resultBuffer.position() < 300) {
											sendBuffer(key, resultBuffer);
										} else {
											sendLargeBuffer(key, resultBuffer);
										}
									} else {
										// A null result ends this connection.
										key.cancel();
										key.channel().close();
									}
								}
							}
						}
						catch (final IOException e) {
							e.printStackTrace();
							// Only this connection is dropped; the loop goes on with the other
							// keys.
							dropKey(key);
							onError(key);
						}
					}

				}
				catch (CancelledKeyException e) {
					// Keys not yet taken from the iterator stay in the selected set and are
					// handled after the next select.
					e.printStackTrace();
				}


			}

		}
		catch (final Throwable t) {
			t.printStackTrace();
		} finally {
			try {
				// make sure everything's closed; the state is set to STOPPED even if this fails
				selector.close();

				serverChannel.socket().close();
				serverChannel.close();
			} catch (final Exception ignored) {
			}
			state.set(State.STOPPED);
			onStopped();
		}
	}

	/**
	 * Cancels the given key and forgets any pending buffer of that connection.
	 *
	 * @param key connection to drop
	 */
	protected void dropKey(final SelectionKey key) {
		key.cancel();
		pendingBuffers.remove(key);
	}

	/**
	 * Sends the given buffer to the respective client (given by the key parameter). Must only be called when the
	 * given key is referencing an accepted (i.e. read- or writable) connection.
	 *
	 * @param key connection to send data to
	 * @param buffer data to send
	 */
	public void sendBuffer(final SelectionKey key, final ByteBuffer buffer) {
		// This does nothing once stop() has been called, so no writes happen during shutdown.
		if (buffer == null || state.get() != State.RUNNING) {
			return;
		}

		((Buffer) buffer).flip();

		try {
			final SocketChannel keyChannel = (SocketChannel) key.channel();
			final Socket sock = keyChannel.socket();

			// 300 matches the size limit serve uses to choose this method over sendLargeBuffer.
			sock.setSendBufferSize(300);
			sock.setKeepAlive(true);
			keyChannel.write(buffer);

		} catch (Exception e) {
			dropKey(key);
			onError(key);
		}
	}

	/**
	 * Called when serving is started (false) or when the server was already running (true).
	 *
	 * @param alreadyRunning whether the server was already running when {@code serve} was called
	 */
	protected abstract void onStateChanged(final boolean alreadyRunning);

	/**
	 * Called when a new connection has been accepted and registered for further network activity.
	 *
	 * @param key connection this is referring to
	 */
	protected abstract void onAccepted(final SelectionKey key);

	/**
	 * Sends the whole buffer to the respective client and closes the connection afterwards.
	 *
	 * @param key connection to send data to
	 * @param buffer data to send
	 */
	public void sendLargeBuffer(final SelectionKey key, final ByteBuffer buffer) {
		if (buffer == null || state.get() != State.RUNNING) {
			return;
		}

		((Buffer) buffer).flip();

		try {
			final SocketChannel keyChannel = (SocketChannel) key.channel();
			final Socket sock = keyChannel.socket();

			sock.setKeepAlive(true);
			// The send buffer is sized to the whole payload plus 256 bytes, e.g. 1000 bytes ->
			// 1256.
			sock.setSendBufferSize(buffer.limit() + 256);

			// The channel is non-blocking, so one write may send only part of the data; the loop
			// runs until the buffer is drained.
			do {
				keyChannel.write(buffer);
			} while (buffer.hasRemaining());

			// The connection is closed here, so callers must not use this key afterwards.
			sock.close();
			keyChannel.close();

		} catch (Exception e) {
			e.printStackTrace();
			dropKey(key);
			onError(key);
		}
	}

	/**
	 * Indicates this SocketServer to stop serving its socket.
	 */
	public boolean stop() {
		// Returns false unless the server is currently RUNNING; serve itself completes the move to
		// STOPPED.
		return state.compareAndSet(State.RUNNING, State.STOPPING);
	}

	/**
	 * Is called whenever this server is stopped and should release any active system resources.
	 */
	protected abstract void onStopped();

	/**
	 * Convenience method for handling errors occurring on socket level.
	 *
	 * @param key socket which ran into troubles
	 */
	protected abstract void onError(final SelectionKey key);
}
