/*
 * Records crashes and caught exceptions as text reports in the localPath folder. As the uncaught
 * handler, it writes errors.txt, deals with the heap dump file, then hands the crash to the
 * handler that was the default at construction. Each report holds a timestamp, app and build
 * details, device fields, the message and the stack trace. Writing a report first deletes the file
 * of that name, so each file keeps only the latest report.
 */
package sollerix.lib.log;

import sollerix.lib.Shared;

import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.text.format.DateFormat;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler 
{
	private final Context context;
	private final String localPath;
	private final boolean writeDump;
	private final Thread.UncaughtExceptionHandler defaultUEH;

	public CustomExceptionHandler(Context context, String localPath)
	{
		this(context, localPath, false);
	}
	
	public CustomExceptionHandler(Context context, String localPath, boolean writeDump)
	{
		this.context = context;
		this.localPath = localPath;
		this.writeDump = writeDump;
		// Read at construction, so it holds whatever default was set before this instance was
		// registered, and crashes are forwarded to it.
		this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	}
	
	@Override
	public void uncaughtException(Thread t, Throwable e)
	{
		writeException(e);
		// Forwarding after writing lets the usual crash handling go on.
		defaultUEH.uncaughtException(t, e);
	}
	
	public void writeException(Throwable exception)
	{
		final StringWriter result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		exception.printStackTrace(printWriter);
		String stacktrace = result.toString();
		printWriter.close();

		// With a null localPath no file is written.
		if (localPath == null) return;
		String filename = "errors.txt";
		writeToFile(exception.getMessage(), stacktrace, filename);
		// writeDump deletes any old dump.hprof before checking the flag, so an old dump is removed
		// even when dumping is off.
		writeDump(exception);
	}
	
	private void writeDump(Throwable e)
	{
		if (localPath == null) return;
		String dumpFilename = "dump.hprof";
		String dumpPath = getPath(localPath, dumpFilename);
		if (dumpPath == null) return;
		File dumpFile = new File(dumpPath);
		deleteFile(dumpFile);
		
    	if (this.writeDump == false) return;
    	
    	Class<? extends Throwable> cls = e.getClass();
    	// This is an exact class match, so subclasses of OutOfMemoryError are not dumped, and dump
    	// failures are ignored.
    	if (cls.equals(OutOfMemoryError.class))
    	{
	    	try {
				Debug.dumpHprofData(dumpFile.getAbsolutePath());
			} 
	    	catch (IOException e1) { }
    	}
	}
	
	public void writeToFile(Throwable exception, Class<?> cls)
	{
		final StringWriter result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		exception.printStackTrace(printWriter);
		String stacktrace = result.toString();
		printWriter.close();
		
		// The exception goes to a file named after the given class, so class Foo writes
		// Foo_error.txt.
		String filename = cls.getSimpleName() + "_error.txt";
		writeToFile(exception.getMessage(), stacktrace, filename);
	}
	
	/**
	 * The first argument gets the exception message, which is written below the
	 * device block.
	 */
	public void writeToFile(String message, String stacktrace, String filename) 
	{
		String path = getPath(localPath, filename);
		if (path == null) return;
		File file = new File(path);
		// The writer below opens in append mode, so the report lands in a fresh file only if this
		// delete succeeded.
		deleteFile(file);
		
		try 
        {
			// Uses the device's date and time formats and gives "" if formatting fails.
			String timestamp = toLocaleString(context);
            FileWriter writer = new FileWriter(file.getAbsolutePath(), true);
            writer.append(timestamp).append("\n");
            writer.append("---------------------------------------------------\n");
            writer.append(Shared.getConfig().applicationName()).append("\n");
            writer.append(context.getPackageName()).append("\n");
            writer.append("Version: ").append(Shared.getConfig().versionName()).append("\n");
            writer.append("Base Version: ").append(Shared.getConfig().libVersion()).append("\n");
            writer.append("Build: ").append(String.valueOf(Shared.getConfig().versionCode())).append("\n");
            writer.append("VTM Version: ").append(Shared.getConfig().vtmVersion()).append("\n");
            writer.append("---------------------------------------------------\n");            	
            writer.append("Android Version: ").append(Build.VERSION.RELEASE).append("\n");
            writer.append("Android SDK: ").append(String.valueOf(Build.VERSION.SDK_INT)).append("\n");
            writer.append("Manufacturer: ").append(Build.MANUFACTURER).append("\n");
            writer.append("Model: ").append(Build.MODEL).append("\n");
            writer.append("Brand: ").append(Build.BRAND).append("\n");
            writer.append("Product: ").append(Build.PRODUCT).append("\n");
            writer.append("ID: ").append(Build.ID).append("\n");
            writer.append("Device: ").append(Build.DEVICE).append("\n");
            writer.append("Display: ").append(Build.DISPLAY).append("\n");
            writer.append("---------------------------------------------------\n\n");
            writer.append(message).append("\n\n");
            writer.append("Stacktrace:\n\n");
            writer.append(stacktrace).append("\n");
            writer.flush();
            writer.close();
        } 
        catch (Exception e) 
        {
            // Any failure while writing is printed and swallowed, so a crash still reaches the
            // forwarding step.
            e.printStackTrace();
        }
	}
	
	private void deleteFile(File file)
	{
		if (!file.exists()) return;
		// A failed delete is ignored.
		try { file.delete(); } catch (Exception e) { }
	}
	
	private String getPath(String path, String filename)
	{
		final File folder = new File(path);
        // have the object build the directory structure, if needed.
        if (!folder.exists()) {
        	// Null is returned only when the folder is missing and cannot be created, and callers
        	// then skip writing.
        	if (!folder.mkdirs()) return null;
        }

		File file = new File(folder.getAbsolutePath() + File.separator + filename);
		return file.getAbsolutePath();
	}
	
    private String toLocaleString(Context ctx)
    {
    	try {
        	Date date = new Date();
	    	java.text.DateFormat dateFormatter = DateFormat.getDateFormat(ctx);
	        String dateFormatted = dateFormatter.format(date);
	        java.text.DateFormat timeFormatter = DateFormat.getTimeFormat(ctx);
	        String timeFormatted = timeFormatter.format(date);
	        return dateFormatted + " " + timeFormatted; 
    	}
    	catch (Exception ex) { return ""; }
    }
}
