package com.zensatro.controller;

/**
 * Implement this interface in classes which need to update data using BusinessService.
 * 
 * The last three methods are callback methods. The first one sets the parameters to
 * be used to start the service
 *
 */
public interface UpdatableInterface
{
	/**
	 * Set up Objects or Ids to render in the service left sidebar
	 * 
	 * This method is called to get parameters before updating data
	 * from the service. The purpose is to get some parameters for
	 * the service to allow it to effectively retrieve the needed data.
	 * 
	 * @return  the params for the selected service (left sidebar item).
	 */
	public Object[] getRefreshParams();
	
	/**
	 * As soon as the service was startet a unique action identifies the startet service.
	 * This object contains that unique service action.
	 * Here it is possible to cancel certain parts of your right side or whole service.
	 * As soon as all MUST processes cancelled your service can start a refresh.
	 * 
	 * @param action unique service action.
	 */
	public void doAfterRefresh(final Object action);
	
	/**
	 * As soon the whole service was finalized the result have to be render on the right side.
	 * 
	 * @param result  the action of a service
	 */
	public void onRefreshCompleted(final Object result);
	
	/** Executed after an error in the ws created from doAfterRefresh. */
	public void onRefreshFailed();
}
