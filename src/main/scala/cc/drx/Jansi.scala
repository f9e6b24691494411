package cc.drx

import org.fusesource.jansi.AnsiConsole

object Jansi {
   /**
    * Body is by-name, so it runs only after console setup.
    */
   def apply[A](body: => A): A = {
      System.setProperty("java.awt.headless", "true") // run without a display
      // ANSI escapes only need installing on Windows consoles
      if (OS.kind == OS.Windows)
         AnsiConsole.systemInstall()
      body
   }
}
