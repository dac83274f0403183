package com.renlano.LANmote.WebServer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.Settings;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.renlano.LANmote.AppPrefs;
import com.renlano.LANmote.AppUtils;
import com.renlano.LANmote.IMEService.KeyInjector;
import com.renlano.LANmote.IMEService.UrlDecoder;
import com.renlano.LANmote.helper.HelperManager;
import com.renlano.LANmote.server.SocketServer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.Date;
import java.util.List;

/**
 * The web server running at a certain port, serving HTTP requests from static webpages and mouse/key/touch events.
 */
public class WebServerThread extends Thread {
    SocketServer server;
    AssetHandler resourceLoader;
    RemoteInputHandler commandDispatcher;
    private boolean isEvaluation;
    private boolean isLite;
    private UsageTracker usageTracker;

    Date expiryTime;

    private boolean imeBound = false;
    private KeyInjector imeService;
    private int charCount = 0;
    private int eventCount = 0;
    private boolean paused = false;

    ByteBuffer okResponse;
    ByteBuffer noResponse;
    ByteBuffer ime0Response;
    ByteBuffer ime1Response;
    Context context;

    private int port;

    private static Charset UTF8_CHARSET = Charset.forName("UTF-8");
    private static CharsetDecoder decoder = UTF8_CHARSET.newDecoder();


    int lastSequence = 0;


    public WebServerThread(Context context, int port, HelperManager helperManager, UsageTracker usageTracker)
    {
        // bit 0: evaluation build, bit 1: lite build
        int flags = AppUtils.getPackageFlags(context);
        isEvaluation = (flags & 1) != 0;
        isLite = (flags & 2) != 0;

        this.port = port;

        this.context = context;
        this.usageTracker = usageTracker;

        commandDispatcher = new RemoteInputHandler(context, helperManager, usageTracker);
        resourceLoader = new AssetHandler(context);
        final String okResponse = "HTTP/1.1 200 OK\nContent-type: text/plain\nCache-Control: no-cache\nConnection: keep-alive\nKeep-alive: 3000000\nContent-length:2\n\nok";
        this.okResponse = ByteBuffer.allocate(okResponse.length());
        this.okResponse.put(okResponse.getBytes());

        String noResponse = "HTTP/1.1 200 OK\nContent-type: text/plain\nCache-Control: no-cache\nConnection: keep-alive\nKeep-alive: 3000000\nContent-length:2\n\nnk";
        this.noResponse = ByteBuffer.allocate(noResponse.length());
        this.noResponse.put(noResponse.getBytes());

        final String resp0 = "HTTP/1.1 200 OK\nContent-type: text/plain\nContent-length:4\n\nime0";
        ime0Response = ByteBuffer.allocate(resp0.length());
        ime0Response.put(resp0.getBytes());

        final String resp1 = "HTTP/1.1 200 OK\nContent-type: text/plain\nContent-length:4\n\nime1";
        ime1Response = ByteBuffer.allocate(resp1.length());
        ime1Response.put(resp1.getBytes());

        if (isEvaluation || isLite)
            resetExpiry();
    }

    public WebServerThread(Context context, KeyInjector imeService, int port, HelperManager helperManager, UsageTracker usageTracker)
    {
        this(context, port, helperManager, usageTracker);
        this.imeService = imeService;
        imeBound = true;
    }

    private ByteBuffer handleCommand(String commandString) {
        char type = commandString.charAt(0);
        char button = commandString.charAt(1);
        String point = commandString.substring(3);

        try {
            switch (type) {
                case '1': // click command from UI button
                    commandDispatcher.handleButtonCommand(button, point);
                    if (isEvaluation || isLite)
                        countChars(1);
                    break;
                case '2': // touch command with sequence number after "I"
                    try
                    {
                        int commaPos = point.indexOf("I");
                        int seq = Integer.parseInt(point.substring(commaPos + 1, point.length()));
                        String val = point.substring(0, commaPos);
                        if ((seq < lastSequence) && (lastSequence != 0) && (seq != 0))
                        {
                            lastSequence = seq;
                            return noResponse;
                        }
                        lastSequence = seq;
                        commandDispatcher.handleTouchCommand(button, val);
                        if (isEvaluation || isLite)
                            countEvents();
                        break;
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                    break;

                case '3':
                    commandDispatcher.handleKeyCommand(button, point);
                    if (isEvaluation || isLite)
                        countChars(1);
                    break;
                case '4':
                    commandDispatcher.handleKeyCommand(button, UrlDecoder.decode(point));
                    if (isEvaluation || isLite)
                        countChars(1);
                    break;
                case '7':
                    point = UrlDecoder.decode(point);

                    boolean isUnicode = false;
                    for (char ch: point.toCharArray())
                    {
                        if (ch > 128)
                        {
                            isUnicode = true;
                            break;
                        }
                    }

                    if (isUnicode)
                    {
                        if (!imeBound)
                        {
                            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            List<InputMethodInfo> mInputMethodProperties = imm.getEnabledInputMethodList();
                            boolean lanmoteIsEnabled = false;
                            for (InputMethodInfo imi: mInputMethodProperties) {
                                if (imi.getPackageName().startsWith("com.renlano.LANmote"))
                                {
                                    lanmoteIsEnabled = true;
                                    break;
                                }
                            }

                            if (lanmoteIsEnabled)
                            {
                                imm.showInputMethodPicker();
                                return ime0Response;
                            }

                            Intent imeSettings = new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS);
                            imeSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(imeSettings);
                            return ime1Response;
                        }
                        else
                        {
                            try
                            {
                                imeService.commitText(point);
                            }
                            catch (RemoteException ex)
                            {
                                ex.printStackTrace();
                            }
                            if (isEvaluation || isLite)
                                countChars(point.length());
                        }
                    }
                    else
                    {
                        commandDispatcher.sendKeyString(point);
                        if (isEvaluation || isLite)
                            countChars(point.length());
                    }
                    usageTracker.addCharCount(true, point.toCharArray().length);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return okResponse;
    }

    private void countChars(int numChars)
    {
               charCount += numChars;
        if (charCount > 50)
        {
            charCount = 0;
                             String evaluation = "";
            if (isEvaluation) evaluation = " [[[[ EVALUATION VERSION ]]]] ";
            else if (isLite)  evaluation = " [[[[ LANmote Lite ]]]]";

            if (isExpired())
            {
                commandDispatcher.sendKeyString(evaluation);
                if (isEvaluation)
                {
                    context.sendBroadcast(AppUtils.createVersionToastIntent(false, true));
                }
                else if (isLite)
                {
                    context.sendBroadcast(AppUtils.createVersionToastIntent(false, false));
                }
            }
        }
    }


    private static ByteBuffer loadResource(String filename, AssetHandler assetHandler) throws IOException {
        if (filename.equals("/")) {
            filename = "/index.html";
        }
        filename = filename.substring(1);
        return assetHandler.getResponse(filename);
    }

    private void resetExpiry()
    {
        expiryTime = java.util.Calendar.getInstance().getTime();
        expiryTime.setTime(expiryTime.getTime() + 5 * 60 * 1000);
    }

    private boolean isExpired()
    {
        Date now = java.util.Calendar.getInstance().getTime();
        return now.after(expiryTime);
    }

    private void countEvents()
    {
               eventCount ++;
        if (eventCount > 250)
        {
            eventCount = 0;
                             String evaluation = "";
            if (isEvaluation) evaluation = " [[[[ EVALUATION VERSION ]]]] ";
            else if (isLite)  evaluation = " [[[[ LANmote Lite ]]]]";

            if (isExpired())
            {
                commandDispatcher.sendKeyString(evaluation);
                if (isEvaluation)
                {
                    context.sendBroadcast(AppUtils.createVersionToastIntent(false, true));
                }
                else if (isLite)
                {
                    context.sendBroadcast(AppUtils.createVersionToastIntent(false, false));
                }
            }
        }
    }


    public synchronized void unbindIme()
    {
        imeBound   = false;
        imeService = null;
    }

    public synchronized void bindIme(KeyInjector imeService)
    {
        imeBound = true;
        this.imeService = imeService;
    }

	public void setConfig(HelperManager helperManager) {
		commandDispatcher.setHelperManager(helperManager);
	}

    public synchronized void setPaused(boolean paused) {
        this.paused = paused;
    }

	public synchronized void stopServer()
	{
		try {
			server.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		super.run();

		server = new SocketServer(port) {
			@Override
			protected void onError(SelectionKey key) {
			}

			@Override
			protected ByteBuffer process(ByteBuffer input) {
                if (paused)
                {
                    return okResponse;
                }
				try {
					input.flip();
					String request = decoder.decode(input).toString();

					if (request.length() == 0)
                    {
						return null;
                    }

					if (request.charAt(0) == 'G' /* GET */) {
						String url = request.substring(4, request.indexOf("HTTP/1.1") - 1);
						if (url.startsWith("/c?")) {
							String command = request.substring(request.indexOf('?') + 1, request.indexOf("HTTP/1.1") - 1);
							return handleCommand(command);
						} else if (url.startsWith("/p?")) {
							return okResponse;
						} else if (url.startsWith("/s?")) { /* services */
							String command = request.substring(request.indexOf('?') + 1, request.indexOf("HTTP/1.1") - 1);
							if (command.startsWith("sd")) {
                                Intent intent = new Intent(context, ServerService.class);
                                intent.putExtra("command", -1);
								context.stopService(intent);
								return okResponse;
							} else if (command.startsWith("gps")) {
                                return RemoteInputHandler.buildResponse(RemoteInputHandler.getPointerSpeed(context));
							} else if (command.startsWith("sps")) {
								String point = command.substring(command.indexOf('=') + 1);
								int speed = Integer.valueOf(point);
								if (speed >= -7 && speed <= 7) {
                                    RemoteInputHandler.setPointerSpeed(context, speed);
								    return okResponse;
                                }
								return okResponse;
							} else if (command.startsWith("ua")) {
								String ua = command.substring(command.indexOf('=') + 1);
								usageTracker.recordUserAgent(Uri.decode(ua));
                                return okResponse;
							} else if (command.startsWith("spl")) {
                                String page = command.substring(command.indexOf('=') + 1);
                                usageTracker.recordPageLoad(page);
                                return okResponse;
                            } else if (command.startsWith("km")) {
                                String mode = command.substring(command.indexOf('=') + 1);
                                if (mode.equals("0")) {
                                    AppPrefs.setKeyboardMode(context, "Send text on key press");
                                    usageTracker.recordSendMode(UsageTracker.SendMode.ONKEYPRESS);
                                } else if (mode.equals("1")) {
                                    AppPrefs.setKeyboardMode(context, "Send text by time interval");
                                    usageTracker.recordSendMode(UsageTracker.SendMode.TIMEINTERVAL);
                                } else if (mode.equals("2")) {
                                    AppPrefs.setKeyboardMode(context, "Send text manually");
                                    usageTracker.recordSendMode(UsageTracker.SendMode.MANUALLY);
                                } else if (mode.equals("3")) {
                                    AppPrefs.setKeyboardMode(context, "Send raw key data");
                                    usageTracker.recordSendMode(UsageTracker.SendMode.RAWKEYDATA);
                                }
                                return okResponse;
                            }
                        } else { /* static files */
							return loadResource(url, resourceLoader);
						}
					} else if (request.charAt(0) == 'P' /* post */) {
						String url = request.substring(5, request.indexOf("HTTP/1.1") - 1);
						if (url.startsWith("/c?")) {
							String command = request.substring(request.indexOf('?') + 1, request.indexOf("HTTP/1.1") - 1);
							return handleCommand(command);
						} else if (url.startsWith("/p?")) {
							return okResponse;
						} else if (url.startsWith("/s?")) {
							String command = request.substring(request.indexOf('?') + 1, request.indexOf("HTTP/1.1") - 1);
							return commandDispatcher.handleServiceRequest(command);
						}
					}
					return null;
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onAccepted(SelectionKey key) {
			}

			@Override
			protected void onStopped() {
			}

			@Override
			protected void onStateChanged(boolean began) {
			}
		};

		server.serve();
	}
}
