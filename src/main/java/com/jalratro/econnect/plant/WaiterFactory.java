/*
 * Creates dynamic proxies for interfaces, choosing each implementation class by text rules read
 * once from waiter.deploy. Every proxied call is wrapped in a transaction whose mode comes from an
 * optional TxModeParser named in TxModeParser.impl. Rules from datasource.map switch the thread's
 * default data source for matching calls. bindSession and unbindSession set and clear the
 * per-thread session, locale, single-transaction flag and default data source, while registerEnv
 * and getEnv keep named values per thread and globally.
 */
package com.jalratro.econnect.plant;

import com.jalratro.econnect.ThreadLocale;
import com.jalratro.econnect.session.Context;
import com.jalratro.econnect.session.JobContainable;
import com.jalratro.econnect.session.SessionContainable;
import com.jalratro.econnect.util.DeployRule;
import com.jalratro.econnect.util.ResourceLocater;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

public class WaiterFactory {
	public static final int ALL_LEVEL_ENV = 0;
	public static final int GLOBAL_LEVEL_ENV = 1;
	public static final int THREAD_LEVEL_ENV = 2;
	public static String waiterDeployFileName = "waiter.deploy";
	public static String dataSourceMapFileName = "datasource.map";

	private static TxModeParser modeParser = null;
	private static Exception initError = null;
	private static Vector<String> deployRules = new Vector<String>();
	private static Vector<String[]> dataSourceRules =
		new Vector<String[]>();
	private static ThreadLocal<JobContainable> session =
		new ThreadLocal<JobContainable>();

	private static HashMap<String, Object> globalEnv = new HashMap<String, Object>();
	private static ThreadLocal<HashMap<String, Object>> threadEnv =
		new ThreadLocal<HashMap<String, Object>>();
	private static ThreadLocal<Boolean> singleTransaction =
		new ThreadLocal<Boolean>();

	static {
		// Any failure in this block, including a missing TxModeParser.impl, is held in initError
		// and thrown by every proxied call rather than at class load. Rules already read stay in
		// place.
		try {
			InputStream input = ResourceLocater.loadStream(waiterDeployFileName);
			if (input != null) {
				BufferedReader reader =
					new BufferedReader(new InputStreamReader(input));
				try {
					String line;
					while ((line = reader.readLine()) != null) {
						line = line.trim();

						// Blank lines and lines starting with # are skipped. Other lines are kept
						// whole, for getWaiterClassName to split at the first =.
						if (line.length() > 0 && line.charAt(0) != '#') {
							deployRules.add(line);
						}
					}
				} finally {
					reader.close();
				}
			}

			input = ResourceLocater.loadStream(dataSourceMapFileName);
			if (input != null) {
				BufferedReader reader =
					new BufferedReader(new InputStreamReader(input));
				try {
					String line;
					while ((line = reader.readLine()) != null) {
						line = line.trim();

						if (line.length() > 0 && line.charAt(0) != '#') {
							// Each line reads pattern[:method]=target: for example "a:b=c" yields
							// {a, b, c}, while "a=c" yields an empty method part that matches
							// every method. Lines without = are ignored.
							int pos = line.indexOf('=');
							if (pos >= 0) {
								String left;
								String target = line.substring(pos + 1).trim();
								String methodPattern;

								left = line.substring(0, pos).trim();
								pos = left.indexOf(':');
								if (pos >= 0) {
									methodPattern = left.substring(pos + 1);
									left = left.substring(0, pos);
								} else {
									methodPattern = "";
								}

								dataSourceRules.add(new String[] { left,
										methodPattern, target });
							}
						}
					}
				} catch (Throwable ex) {
					System.out.println(ex.getMessage());
				}
				try {
					reader.close();
					input.close();
				} catch (Throwable t) {
				}
			}

		    Properties prop = new Properties();
		    prop.load(TxModeParser.class.getResourceAsStream("TxModeParser.impl")); 
		    String className = prop.getProperty("class");
			if (className != null && className.length() > 0) {

				modeParser = (TxModeParser) Class.forName(className)
					.newInstance();
			}
		} catch (Throwable ex) {
			if (ex instanceof Exception) {
				initError = (Exception) ex;
			} else {
				initError = new Exception(ex);
			}
		}
	}

	/**
	 * Rules are tried in file order, and the first pattern that DeployRule.match accepts for the
	 * interface's full name wins; its target is passed through DeployRule.apply with whatever
	 * match put into param. Entries with an empty side are skipped, and null means no rule
	 * matched.
	 */
	public static String getWaiterClassName(Class<?> itf) {
		HashMap<String, String> param = new HashMap<String, String>();
		for (int i = 0; i < deployRules.size(); i++) {
			String entry = deployRules.get(i);
			int pos = entry.indexOf('=');

			if (pos < 0)
				continue;

			String pattern = entry.substring(0, pos).trim();
			String target = entry.substring(pos + 1).trim();

			if (pattern.length() == 0)
				continue;
			if (target.length() == 0)
				continue;

			if (DeployRule.match(pattern, itf.getName(), param)) {
				return DeployRule.apply(target, param);
			}
		}

		return null;
	}

	public static Object getWaiter(Class<?> itf) throws Exception {
		String className = getWaiterClassName(itf);

		if (className == null) {
			throw new ClassNotFoundException("No waiter found for interface "
					+ itf.getName() + ".");
		}

		Object target = Class.forName(className).newInstance();

		return Proxy.newProxyInstance(itf.getClassLoader(),
				new Class[] { itf }, new Stub(target));
	}

	/**
	 * Binding empties the thread-level environment and the context's thread-level values. The
	 * default data source changes only when the owner's parameters give a non-empty one, and the
	 * single-transaction flag is true only for "T", in any case.
	 */
	public static void bindSession(JobContainable session) {
		WaiterFactory.session.set(session);
		if (session != null) {
			ThreadLocale.set(session.getContext().getLocale());
		}

		threadEnv.set(null);

		if (session != null) {
			try {
				Context context = session.getContext();
				if (context != null) {
					context.clear(THREAD_LEVEL_ENV);
				}
			} catch (Throwable t) {
			}

			String dataSource = session.getOwner().getParameters().getProperty(
					SessionContainable.PM_DEFAULT_DATA_SOURCE, "");
			String single = session.getOwner().getParameters().getProperty(
					SessionContainable.PM_SINGLE_TRANSACTION, "");
			singleTransaction.set(single.equalsIgnoreCase("T"));

			if (dataSource.length() != 0) {
				TxBase.setDefaultDs(dataSource);
			}
		}
	}
	
	 public static void unbindSession() {
		 TxBase.setDefaultDs(null);
			
			JobContainable session = WaiterFactory.session.get();
			
			if(session != null) {
				try {
					Context context = session.getContext();
					if(context != null) {
						context.clear(THREAD_LEVEL_ENV);
					}
				}
				catch(Throwable throwable) {
				}
			}
			
			WaiterFactory.session.set(null);
			threadEnv.set(null);		
		}
	 
	 public static JobContainable getSession() {
			return session.get();
		}
	 
	 /**
	  * ALL_LEVEL_ENV writes to both the thread table, which is created on first use, and the
	  * global map, which is locked because all threads share it.
	  */
	 public static void registerEnv(String name, Object value, int level) {
			if(level == THREAD_LEVEL_ENV || level == ALL_LEVEL_ENV) {
				HashMap<String, Object> table = threadEnv.get();	
				if(table == null) {
					table = new HashMap<String, Object>();
					threadEnv.set(table);
				}
				table.put(name, value);
			}
			
			if(level == GLOBAL_LEVEL_ENV || level == ALL_LEVEL_ENV) {
				synchronized(globalEnv) {
					globalEnv.put(name, value);
				}
			}
		}
	 
	 /**
	  * The one-argument registerEnv and deregisterEnv act on the thread level only, whereas the
	  * one-argument getEnv searches both levels.
	  */
	 public static void registerEnv(String name, Object value) {
			registerEnv(name, value, THREAD_LEVEL_ENV);
		}
	 
	 /**
	  * With ALL_LEVEL_ENV, a thread entry hides a global entry of the same name even when it holds
	  * null, because containsKey is tested rather than the value. Any other level value returns
	  * null.
	  */
	 public static Object getEnv(String name, int level) {
			if(level == THREAD_LEVEL_ENV || level == ALL_LEVEL_ENV) {
				HashMap<String, Object> table = threadEnv.get();
				if(table != null && table.containsKey(name)) {
					return table.get(name);
				}
			}
			
			if(level == GLOBAL_LEVEL_ENV || level == ALL_LEVEL_ENV) {
				synchronized(globalEnv) {
					return globalEnv.get(name);
				}
			}
			
			return null;
		}
	 
	 public static Object getEnv(String name) {
			return WaiterFactory.getEnv(name, ALL_LEVEL_ENV);
		}
	 
	 public static void deregisterEnv(String name, int level) {
			if(level == THREAD_LEVEL_ENV || level == ALL_LEVEL_ENV) {
				HashMap<String, Object> table = threadEnv.get();
				if(table != null) {
					table.remove(name);
				}
			}
			
			if(level == GLOBAL_LEVEL_ENV || level == ALL_LEVEL_ENV) {
				synchronized(globalEnv) {
					globalEnv.remove(name);
				}
			}
		} 
	 
	 public static void deregisterEnv(String name) {
			deregisterEnv(name, THREAD_LEVEL_ENV);
		}
		

	private static class Stub implements InvocationHandler {
		Object target;

		public Stub(Object target) {
			super();
			this.target = target;
		}

		public Object invoke(Object proxy, Method method, Object[] args)
				throws Throwable {
			if (initError != null)
				throw initError;

			int txMode = TxBase.TX_NONE;
			if (modeParser != null) {
				txMode = modeParser.parse(method);
			}
			// With the single-transaction parameter set, a request for a new transaction is
			// treated as TX_REQUIRED, so it joins any bound transaction whose mode is not TX_NONE.
			if(txMode == TxBase.TX_REQUIRED_NEW) {
				Boolean single = singleTransaction.get();
				if(single != null && single.booleanValue()) {
					txMode = TxBase.TX_REQUIRED;
				}
			}
			TxBase oldTx = TxBase.getCurrent();
			TxBase currentTx = oldTx;
			boolean newTx = false;
			// Only the call that creates a transaction owns it. TX_NONE creates one only when
			// nothing is bound, TX_REQUIRED when nothing or a TX_NONE one is bound, and
			// TX_REQUIRED_NEW always. newTx records that ownership, so only the owner commits,
			// rolls back and closes.
			if (txMode == TxBase.TX_NONE) {
				if (currentTx == null) {

					currentTx = TxBase.getInstance(TxBase.TX_NONE);
					newTx = true;
				}
			} else {
				if (txMode == TxBase.TX_REQUIRED) {
					if (currentTx == null || currentTx.getTxMode() == TxBase.TX_NONE) {
						currentTx = TxBase.getInstance(TxBase.TX_REQUIRED);
						newTx = true;
					}
				} else {
					if (txMode == TxBase.TX_REQUIRED_NEW) {
						currentTx = TxBase.getInstance(TxBase.TX_REQUIRED_NEW);
						newTx = true;
					}
				}
			}
			if (currentTx != oldTx)
				TxBase.setCurrent(currentTx);

			String newDs = null, oldDs = null;

			// The first rule whose interface pattern matches any interface of the target, and
			// whose method part is empty or equals the called method's name, sets the data source
			// for this call only.
			if (dataSourceRules.size() > 0 && target != null) {
				for (int i = 0; i < dataSourceRules.size(); i++) {
					boolean checked = false;
					String inf = dataSourceRules.get(i)[0];
					String meth = dataSourceRules.get(i)[1];
					String ds = dataSourceRules.get(i)[2];

					Class<?>[] itfs = target.getClass().getInterfaces();
					for (Class<?> itf : itfs) {
						if (DeployRule.match(inf, itf.getName(), null)) {
							if (meth.length() == 0
									|| meth.equals(method.getName())) {
								checked = true;
								newDs = ds;
								break;
							}
						}
					}
					if (checked)
						break;
				}
			}
			if (newDs != null) {
				oldDs = TxBase.getDefaultDs();
				TxBase.setDefaultDs(newDs);
			}

			// If commit throws, the finally has already restored oldTx before control reaches the
			// catch below, so setRollback there marks the enclosing transaction.
			try {
				Object result = method.invoke(target, args);
				try {
					if (newTx) {
						try {
							if (currentTx.getTxMode() != TxBase.TX_NONE) {
								currentTx.commit();
							}
						} finally {

							currentTx.close();
						}
					}
				} finally {
					TxBase.setCurrent(oldTx);
					if (newDs != null) {
						TxBase.setDefaultDs(oldDs);
					}
				}

				return result;
			} catch (Throwable t) {
				// setRollback marks whatever transaction is bound now, so a failure inside a
				// joined transaction marks the enclosing one for rollback even when this call does
				// not own it.
				TxBase.setRollback();

				try {
					if (newTx) {
						try {
							if (currentTx.getTxMode() != TxBase.TX_NONE) {
								currentTx.rollback();
							}
						} finally {
							currentTx.close();
						}
					}
				} finally {
					TxBase.setCurrent(oldTx);
					if (newDs != null) {
						TxBase.setDefaultDs(oldDs);
					}
				}

				// Reflection wraps the target's exception, so it is unwrapped first. An Error is
				// then replaced by a plain Exception carrying only its message.
				if (t instanceof InvocationTargetException
						&& ((InvocationTargetException) t).getTargetException() != null) {
					t = ((InvocationTargetException) t).getTargetException();
				}
				if (t instanceof Error) {
					t = new Exception(t.getMessage());
				}

				throw t;
			}
		}
	}

}
