/*
 * Runnable that runs the plugin's detector on the first buffered frame only. It reads
 * imageDetection and bufferArray when run, so both must be set, with at least one frame.
 */
package minovia.com.happyatomsane;

class ProcessImageTask implements Runnable
{
	final OpenCVPlugin plugin;
	final int bufferWidth;
	final int bufferHeight;

	ProcessImageTask( OpenCVPlugin t_plugin, int t_bufferWidth, int t_bufferHeight )
	{
		plugin = t_plugin;
		bufferWidth = t_bufferWidth;
		bufferHeight = t_bufferHeight;
	}

	@Override
	public void run()
	{
		plugin.imageDetection.ProcessImage( plugin.bufferArray.get(0), bufferWidth, bufferHeight );
	}
}
