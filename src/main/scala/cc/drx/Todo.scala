package cc.drx

import Format._

object Todo {
  /** Collects the todo kson files found under the given paths and reports on their tasks */
  def main(args: Array[String]): Unit = {
    def isTodo(f: File): Boolean =
      f.isFile &&
        f.ext == "kson" && { val name = f.name.toLowerCase; name.contains("todo") && !name.contains("archive") }

    new Todo(
      for {
        // Each argument is canonicalised and walked, and the matches are concatenated in argument
        // order.
        arg  <- args.toSeq
        dir  = File(arg).canon
        path <- dir.walk if isTodo(path)
      } yield path
    )
  }
}

class Todo(files: Seq[File]) {
  val DatePat                   = raw"(\d+)/(\d+)".r
  val kson                      = Kson(files)
  /**
   * Only lines whose root text begins exactly with "[ ]" count as open tasks.
   */
  val taskLines: List[KsonLine] = for {
    line <- kson.lines
    _    <- line.root.withFilter(_.startsWith("[ ]"))
  } yield line
  /**
   * The index is the position among task lines and serves as a file-order tiebreak. Task.get drops
   * lines without a parseable due date, so the kept indices can have gaps.
   */
  val dueTasks = for ((line, index) <- taskLines.zipWithIndex; t <- Task.get(line, index)) yield t

  val ptos: Set[Date] = (for {
    line <- kson.lines
    // A pto value may list several dates separated by spaces, commas or semicolons, and
    // unparseable entries are dropped.
    pto  <- line.getString("pto").toSeq.flatMap(split(_))
    d    <- parseDate(pto)
  } yield d).toSet

  private def split(str: String) = str.split("""[\s,;]+""")

  /**
   * "3/14" becomes March 14 of the current year, and "today" and "now" both give the start of
   * today. Anything else, including a date with a year, yields None.
   */
  def parseDate(date: String): Option[Date] =
    date match {
      case DatePat(m, d) => Some(Date(Date.now.cal.y, m.toInt, d.toInt))
      case "today"       => Some(Date.now.floorDay)
      case "now"         => Some(Date.now.floorDay)
      case _             => None
    }

  println("\n#=== Budgets\n")

  // unestimated tasks share whatever budget time the estimated ones leave over
  val budgetTasks: Seq[Task] = (for ((budget, tasks) <- dueTasks.groupBy(_.budget)) yield {
    val budgetString = budget.map(_.toString()).getOrElse("No budget defined")
    println(s"\n#-- $budgetString\n")
    val (estimatedTasks, unEstimatedTasks) = tasks.partition(_.loe.isDefined)
    // Example: a 40h budget with estimates of 8h and 16h and two unestimated tasks gives each of
    // those (40-24)/2 = 8h. With no budget the pool is 0h minus the estimates, so each share is
    // zero or negative.
    val loeSum = estimatedTasks.flatMap(_.loe).foldLeft(Time(0))(_ + _)

    val budgetTime          = budget.map(_.time).getOrElse(Time(0))
    val availableBudgetTime = budgetTime - loeSum
    val avgTaskTime         = availableBudgetTime / unEstimatedTasks.size
    estimatedTasks ++ unEstimatedTasks.map(_.copy(loe = Some(avgTaskTime)))
  }).toSeq.flatten.sortBy(t => t.sortTuple)

  def isWorkDay(date: Date): Boolean = date.dayOfWeek.isWeekday && !ptos(date)

  def workDates(bound: Bound[Date]) =
    bound.by(Time(1.day)).filter(isWorkDay)

  val devTasks =
    for {
      t   <- budgetTasks
      // Keeps only tasks that list "jdoe" among their devs, with loe replaced by that dev's share.
      loe <- t.loeDev("jdoe")
    } yield t.copy(loe = Some(loe))

  devTasks.foreach(println)

  def formatWorkDay(time: Time) = f"~${time.hr}%2.0fh"

  def workTime(bound: Bound[Date], workDayLength: Time = 8.hr) =
    // Example: a span with 5 work days gives 40h at the default 8h day.
    workDayLength * workDates(bound).size

  println("\n#=== Parallel scope\n")
  for ((parScope, seqTasks) <- devTasks.groupBy(_.parScope)) {
    println(s"#---$parScope")
    // Inside each parallel scope, the due-date groups print earliest first.
    for ((due, tasks) <- seqTasks.groupBy(_.due).toList.sortBy(_._1.ms)) println(TaskSet(tasks).timeSummary)
  }

  val taskSets = for {
    (seq, seqTasks) <- devTasks.groupBy(_.parScope)
    (due, tasks)    <- seqTasks.groupBy(_.due)
  } yield TaskSet(tasks)

  println("\n#=== Tasks by utilization pressure\n")
  for (set <- taskSets.toList.sortBy(_.utilization).reverse) println(set.timeSummary)

  case class Budget(time: Time, start: Date, line: KsonLine) {
    val id                        = line.path
    def nice: String              = s"${time.hr}h @ ${start.isoDay}"
    override def toString: String = s"$id Budget($nice)"
  }

  object Budget {
    /**
     * Matches forms such as "40hrs @ 3/1", which gives 40h from March 1 of the current year.
     */
    private val BudgetPat = raw"(\d+)hr?s?\s*@\s*(\d+/\d+)".r
    def get(line: KsonLine): Option[Budget] =
      line.getString("budget") match {
        case Some(s) =>
          s match {
            case BudgetPat(num, d) => parseDate(d).map(Budget(num.toInt.hr, _, line))
            case _                 => None
          }
        case _ => None
      }
  }

  val taskSet = TaskSet(devTasks)

  {
    val cal = taskSet.span.max.cal
    println(
      s"\n#=== Calendar now to ${cal.month.short} ${cal.d} ${taskSet.timeSummary}\n"
    )
  }
  for (date <- workDates(taskSet.span)) println(s"## ${date.niceWork}")

  // When the implicit log level is not skipped, logs the task count tagged with a fixed source
  // location.
  if (!implicitly[LogLevel].skip)
    implicitly[LogLevel].log(List("size" -> taskSet.tasks.size), new File.Loc(File("core/shared/src/main/scala/todo.scala"), 271))

  Time(200.ms).sleep()

  case class TaskSet(tasks: Seq[Task]) {
    lazy val loe: Time = tasks.flatMap(_.loe).foldLeft(Time(0))(_ + _)
    lazy val due: Date =
      if (tasks.isEmpty) Date.now + 40.day
      else tasks.maxBy(_.due.ms).due
    lazy val span: Bound[Date] = Date.now.floorDay.to(due)

    /**
     * This is the same sum as loe.
     */
    lazy val taskTime: Time      = tasks.flatMap(_.loe).foldLeft(Time(0))(_ + _)
    lazy val availableTime: Time = workTime(span)

    lazy val utilization: Double =
      // A span with no work time reports utilization 1.0 instead of dividing. For example, 24h of
      // tasks over 40h of work days gives 0.6.
      if (availableTime <= 0.s) 1.0
      else taskTime / availableTime

    // steps back a day at a time, counting 8h per work day, until goal is covered
    private def seekStart(end: Date, goal: Time, acc: Time): Date =
      // Trace: end Fri, goal 16h. Fri adds 8h and moves to Thu, then Thu adds 8h and moves to Wed,
      // where 16h >= 16h returns Wed, the day before the earliest counted day.
      if (acc >= goal) end
      else {
        val prev = end - 1.day
        seekStart(
          prev,
          goal,
          if (isWorkDay(end)) acc + 8.hr else acc
        )
      }

    def start: Date = seekStart(span.end, taskTime, 0.s)

    def timeSummary: String =
      Seq(
        'count       -> tasks.size,
        'tasks       -> formatWorkDay(taskTime),
        'calendar    -> formatWorkDay(availableTime),
        'utilization -> utilization,
        'due         -> due.usMonthDay,
        'start       -> start.usMonthDay,
        'scope       -> tasks.map(_.scope).toSet.mkString(",")
      ).map(kvColor(_)).mkString(" ")
  }

  object Task {
    def get(line: KsonLine, index: Int): Option[Task] = {
      val EstimateLoePat = raw"\[\s*\]\s*(\d+)\s*(h|hr|d|day|m|min)\s+(.+)".r
      val UnknownLoePat  = raw"\[\s*\]\s*(.+)".r
      val (loe, desc) = line.root match {
        // "[ ] 2d write docs" gives 16h and "write docs". "[ ] fix bug" has no estimate, so its
        // loe is None.
        case Some(EstimateLoePat(num, unit, desc)) =>
          unit match {
            case "h" | "hr"  => (Some(Time(num.toInt.hr)), desc)
            case "m" | "min" => (Some(Time(num.toInt.minute)), desc)
            case "d" | "day" => (Some(Time(8.hr * num.toInt)), desc)
          }
        case Some(UnknownLoePat(desc)) => (None, desc)
        case _                         => (None, s"Bad task string form: ${line.root}")
      }
      for {
        dueString <- line.getStringInherited("due")
        due       <- parseDate(dueString)
      } yield Task(due, index, line, loe, desc)
    }
  }

  case class Task(due: Date, index: Int, line: KsonLine, loe: Option[Time], desc: String) {
    override def toString = summary
    def summary = {
      def format(time: Option[Time]) =
        time.map(x => f"${x.hr.round.toInt}%3dh").getOrElse("???h")

      val loeString    = format(loe)
      val devString    = if (devs.isEmpty) "No dev ???" else devs.mkString(",")
      val budgetString = format(budget.map(_.time))
      Seq(
        'due   -> due.usMonthDay.fit(10),
        'loe   -> s"$loeString/$budgetString".fit(10),
        'dev   -> devString.fit(20),
        'scope -> scope,
        'desc  -> desc
      ).map(x => kvColor(x)).mkString(" ")
    }

    lazy val scope: String     = line.scope.flatMap(_.root).reverse.mkString("/")
    /**
     * scope joins every root of line.scope in reversed order. parScope keeps only the first two,
     * so tasks sharing those two roots form one parallel group.
     */
    lazy val parScope: String  = line.scope.flatMap(_.root).reverse.take(2).mkString("/")
    lazy val devs: Seq[String] = line.getStringInherited("dev").toSeq.flatMap(split(_)).sorted

    def sortTuple = (due.ms, index, scope, devs.mkString(","))

    // the estimate is shared evenly among the task's devs
    def loeDev(dev: String): Option[Time] =
      // Example: 6h with devs bob and jdoe gives jdoe 3h. A dev who is not listed gets None, which
      // drops the task from devTasks.
      if (devs.contains(dev)) loe.map(_ / devs.size)
      else None

    def budget: Option[Budget] =
      // The first entry of line.scope that carries a valid budget string wins.
      line.scope.flatMap(l => Budget.get(l)).headOption
  }
}
