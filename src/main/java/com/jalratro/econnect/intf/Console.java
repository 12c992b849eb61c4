/*
 * Declares the remote console operations as one interface. Each method returns a boolean, takes a
 * VariantHolder<String> as its last argument and may throw the session layer's RemoteException.
 * Plain parameters carry input, and VariantHolder parameters are slots that an implementation
 * fills, because a Java method returns only one value; a caller passes holders and reads them
 * after the call. Several queries take a HashMap<String,Object> of criteria, and most listings
 * come back as a RecordSet in a holder. Interface members are implicitly public and abstract, so
 * those modifiers change nothing here.
 */
package com.jalratro.econnect.intf;

@com.jalratro.econnect.plant.TxMode(com.jalratro.econnect.plant.TxBase.TX_NONE)
public abstract interface Console {
	/**
	 * The new user's details travel in a String-keyed map of Object values, so the accepted keys
	 * are set by the implementation, not by this signature.
	 */
	public abstract boolean addUser(java.util.HashMap<String,Object> $userinfo,
			com.jalratro.econnect.dataformat.VariantHolder<String> $message)
			throws com.jalratro.econnect.session.RemoteException;

	public abstract boolean clearDataSource(
			String $datasourcename,
			com.jalratro.econnect.dataformat.VariantHolder<String> $message)
			throws com.jalratro.econnect.session.RemoteException;

	public abstract boolean resetDataSource(
			String $datasourcename,
			com.jalratro.econnect.dataformat.VariantHolder<String> $message)
			throws com.jalratro.econnect.session.RemoteException;

	public abstract boolean clearClerk(
			String $clerkname,
			com.jalratro.econnect.dataformat.VariantHolder<String> $message)
			throws com.jalratro.econnect.session.RemoteException;

	public abstract boolean clearHook(
			String $hookname,
			com.jalratro.econnect.dataformat.VariantHolder<String> $message)
			throws com.jalratro.econnect.session.RemoteException;

	public abstract boolean clearHandler(
			String $handlername,
			com.jalratro.econnect.dataformat.VariantHolder<String> $message)
			throws com.jalratro.econnect.session.RemoteException;

	public abstract boolean closeScheduler(
			String $schedulername,
			com.jalratro.econnect.dataformat.VariantHolder<String> $message)
			throws com.jalratro.econnect.session.RemoteException;

	public abstract boolean closeService(
			String $servicename,
			com.jalratro.econnect.dataformat.VariantHolder<String> $message)
			throws com.jalratro.econnect.session.RemoteException;

	/**
	 * Unlike setDataSource, the data source name here is a holder, so the call fills it rather
	 * than the caller supplying it.
	 */
	public abstract boolean dataSourceNow(
			com.jalratro.econnect.dataformat.VariantHolder<String> $datasourcename,
			com.jalratro.econnect.dataformat.VariantHolder<String> $message)
			throws com.jalratro.econnect.session.RemoteException;

	/**
	 * The input text is passed by value and the reply comes back in a separate holder, so the two
	 * never share storage.
	 */
	public abstract boolean echo(
			String $text,
			com.jalratro.econnect.dataformat.VariantHolder<String> $echo,
			com.jalratro.econnect.dataformat.VariantHolder<String> $message)
			throws com.jalratro.econnect.session.RemoteException;

	/**
	 * Besides $output and $message, the result map gives a third, keyed channel back, whose keys
	 * are defined by the implementation.
	 */
	public abstract boolean externalCommand(
			String $command,
			String $directory,
			com.jalratro.econnect.dataformat.VariantHolder<String> $output,
			com.jalratro.econnect.dataformat.VariantHolder<java.util.HashMap<String,Object>> $result,
			com.jalratro.econnect.dataformat.VariantHolder<String> $message)
			throws com.jalratro.econnect.session.RemoteException;

	public abstract boolean gc(
			com.jalratro.econnect.dataformat.VariantHolder<String> $message)
			throws com.jalratro.econnect.session.RemoteException;

	public abstract boolean handlerInformation(
			String $handlername,
			com.jalratro.econnect.dataformat.VariantHolder<com.jalratro.econnect.dataformat.RecordSet> $information,
			com.jalratro.econnect.dataformat.VariantHolder<String> $message)
			throws com.jalratro.econnect.session.RemoteException;

	public abstract boolean handlerLoad(
			String $handlername,
			com.jalratro.econnect.dataformat.VariantHolder<Double> $load,
			com.jalratro.econnect.dataformat.VariantHolder<String> $message)
			throws com.jalratro.econnect.session.RemoteException;

	/**
	 * String $target[] is the C-style spelling of String[], so several targets go in one call;
	 * killHandler, trace and untrace use the same form.
	 */
	public abstract boolean kill(
			String $target[],
			com.jalratro.econnect.dataformat.VariantHolder<String> $message)
			throws com.jalratro.econnect.session.RemoteException;

	public abstract boolean killHandler(
			String $target[],
			com.jalratro.econnect.dataformat.VariantHolder<String> $message)
			throws com.jalratro.econnect.session.RemoteException;

	public abstract boolean listDataSource(
			com.jalratro.econnect.dataformat.VariantHolder<com.jalratro.econnect.dataformat.RecordSet> $datasources,
			com.jalratro.econnect.dataformat.VariantHolder<String> $message)
			throws com.jalratro.econnect.session.RemoteException;

	/**
	 * listHandler, listReceiver, listSender and who share one shape: a criteria map goes in and a
	 * RecordSet holder comes out.
	 */
	public abstract boolean listHandler(
			java.util.HashMap<String,Object> $criteria,
			com.jalratro.econnect.dataformat.VariantHolder<com.jalratro.econnect.dataformat.RecordSet> $handlers,
			com.jalratro.econnect.dataformat.VariantHolder<String> $message)
			throws com.jalratro.econnect.session.RemoteException;

	public abstract boolean listReceiver(
			java.util.HashMap<String,Object> $criteria,
			com.jalratro.econnect.dataformat.VariantHolder<com.jalratro.econnect.dataformat.RecordSet> $receivers,
			com.jalratro.econnect.dataformat.VariantHolder<String> $message)
			throws com.jalratro.econnect.session.RemoteException;

	public abstract boolean listSender(
			java.util.HashMap<String,Object> $criteria,
			com.jalratro.econnect.dataformat.VariantHolder<com.jalratro.econnect.dataformat.RecordSet> $senders,
			com.jalratro.econnect.dataformat.VariantHolder<String> $message)
			throws com.jalratro.econnect.session.RemoteException;

	/**
	 * listDataSource, listScheduler, listService and listUser take no criteria map, unlike
	 * listHandler, and return only a RecordSet and the message.
	 */
	public abstract boolean listScheduler(
			com.jalratro.econnect.dataformat.VariantHolder<com.jalratro.econnect.dataformat.RecordSet> $schedulers,
			com.jalratro.econnect.dataformat.VariantHolder<String> $message)
			throws com.jalratro.econnect.session.RemoteException;

	public abstract boolean listService(
			com.jalratro.econnect.dataformat.VariantHolder<com.jalratro.econnect.dataformat.RecordSet> $services,
			com.jalratro.econnect.dataformat.VariantHolder<String> $message)
			throws com.jalratro.econnect.session.RemoteException;

	public abstract boolean listUser(
			com.jalratro.econnect.dataformat.VariantHolder<com.jalratro.econnect.dataformat.RecordSet> $users,
			com.jalratro.econnect.dataformat.VariantHolder<String> $message)
			throws com.jalratro.econnect.session.RemoteException;

	public abstract boolean now(
			com.jalratro.econnect.dataformat.VariantHolder<java.util.Date> $date,
			com.jalratro.econnect.dataformat.VariantHolder<String> $message)
			throws com.jalratro.econnect.session.RemoteException;

	/**
	 * $soft is passed with the service name, while resumeService takes no matching flag.
	 */
	public abstract boolean pauseService(
			String $servicename,
			boolean $soft,
			com.jalratro.econnect.dataformat.VariantHolder<String> $message)
			throws com.jalratro.econnect.session.RemoteException;

	/**
	 * The time comes back boxed as Integer, and the signature does not give its unit.
	 */
	public abstract boolean pingService(
			String $servicename,
			com.jalratro.econnect.dataformat.VariantHolder<Integer> $time,
			com.jalratro.econnect.dataformat.VariantHolder<String> $message)
			throws com.jalratro.econnect.session.RemoteException;

	/**
	 * Like externalCommand, quit returns a String-keyed map besides the message.
	 */
	public abstract boolean quit(
			com.jalratro.econnect.dataformat.VariantHolder<java.util.HashMap<String,Object>> $result,
			com.jalratro.econnect.dataformat.VariantHolder<String> $message)
			throws com.jalratro.econnect.session.RemoteException;

	public abstract boolean removeUser(
			String $username,
			com.jalratro.econnect.dataformat.VariantHolder<String> $message)
			throws com.jalratro.econnect.session.RemoteException;

	public abstract boolean resumeService(
			String $servicename,
			com.jalratro.econnect.dataformat.VariantHolder<String> $message)
			throws com.jalratro.econnect.session.RemoteException;

	public abstract boolean serverInformation(
			com.jalratro.econnect.dataformat.VariantHolder<com.jalratro.econnect.dataformat.RecordSet> $information,
			com.jalratro.econnect.dataformat.VariantHolder<String> $message)
			throws com.jalratro.econnect.session.RemoteException;

	public abstract boolean sessionInformation(
			String $session,
			com.jalratro.econnect.dataformat.VariantHolder<com.jalratro.econnect.dataformat.RecordSet> $information,
			com.jalratro.econnect.dataformat.VariantHolder<String> $message)
			throws com.jalratro.econnect.session.RemoteException;

	public abstract boolean setDataSource(
			String $datasourcename,
			com.jalratro.econnect.dataformat.VariantHolder<String> $message)
			throws com.jalratro.econnect.session.RemoteException;

	/**
	 * $restart is the only input, and no target name is given.
	 */
	public abstract boolean shutdown(
			boolean $restart,
			com.jalratro.econnect.dataformat.VariantHolder<String> $message)
			throws com.jalratro.econnect.session.RemoteException;

	/**
	 * One statement string goes in, and results come back as arrays: RecordSets in one holder and
	 * Integer row counts in another.
	 */
	public abstract boolean sql(
			String $statement,
			com.jalratro.econnect.dataformat.VariantHolder<com.jalratro.econnect.dataformat.RecordSet[]> $recordSet,
			com.jalratro.econnect.dataformat.VariantHolder<Integer[]> $rowCount,
			com.jalratro.econnect.dataformat.VariantHolder<String> $message)
			throws com.jalratro.econnect.session.RemoteException;

	public abstract boolean startScheduler(
			String $schedulername,
			com.jalratro.econnect.dataformat.VariantHolder<String> $message)
			throws com.jalratro.econnect.session.RemoteException;

	public abstract boolean startService(
			String $servicename,
			com.jalratro.econnect.dataformat.VariantHolder<String> $message)
			throws com.jalratro.econnect.session.RemoteException;

	public abstract boolean trace(
			String $sessions[],
			com.jalratro.econnect.dataformat.VariantHolder<String> $message)
			throws com.jalratro.econnect.session.RemoteException;

	public abstract boolean untrace(
			String $sessions[],
			com.jalratro.econnect.dataformat.VariantHolder<String> $message)
			throws com.jalratro.econnect.session.RemoteException;

	public abstract boolean who(
			java.util.HashMap<String,Object> $criteria,
			com.jalratro.econnect.dataformat.VariantHolder<com.jalratro.econnect.dataformat.RecordSet> $users,
			com.jalratro.econnect.dataformat.VariantHolder<String> $message)
			throws com.jalratro.econnect.session.RemoteException;

	/**
	 * Unlike who, whoami takes no criteria and returns its RecordSet in $user.
	 */
	public abstract boolean whoami(
			com.jalratro.econnect.dataformat.VariantHolder<com.jalratro.econnect.dataformat.RecordSet> $user,
			com.jalratro.econnect.dataformat.VariantHolder<String> $message)
			throws com.jalratro.econnect.session.RemoteException;
}
