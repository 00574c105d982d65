/*
 * Base class for Magi modules; building one rechecks the token.
 */
package galvorix.magi;

public class Module {
	public void init(){}
	public void destroy(){}
	public Module(){
		Magi.getInstance().recheck();
	}
}
