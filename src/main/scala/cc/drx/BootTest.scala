/*
 * An sbt launcher entry point that immediately reports exit code zero.
 */
package cc.drx

import xsbti.{ AppMain, AppConfiguration, MainResult }

class BootTest extends AppMain {
   /**
    * The launcher configuration is ignored, so nothing runs before exiting.
    */
   def run( conf: AppConfiguration ) : MainResult = new Boot.Exit( 0 )
}
