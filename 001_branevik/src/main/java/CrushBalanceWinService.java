/*
 * Calls Router.main with the service arguments, then polls the inherited shutdown flag each second
 * and exits the JVM once it is set.
 */
import com.branevik.Router;

import org.boris.winrun4j.AbstractService;
import org.boris.winrun4j.ServiceException;

public class CrushBalanceWinService extends AbstractService {

	public int serviceMain(String[] args) throws ServiceException {
		Router.main(args);
		while(!shutdown){
			try{Thread.sleep(1000);}catch(InterruptedException e){}
		}
		System.exit(0);
		return 0;
	}
}
