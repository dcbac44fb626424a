/**
 * Callback that receives one integer code and an array of arguments.
 */
public interface CommandListener2 {

    public void onEvent(int arg, Object[] args);

}
