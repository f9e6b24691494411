package cc.drx
import scala.language.experimental.macros
import java.nio.file.Paths

/** Syntactic sugar based on macros. */
object Macro {
  /** Current source file path and line number. */
  def src: (String, Int) = macro MacroImp.src

  /** All sub-objects of a sealed trait or sealed abstract class.
   *  More specifically, the returned set consists of all case
   *  objects that can be resolved using as `knownDirectSubclasses`.
   *
   *  Example:
   *
   *      sealed trait ColorTrait
   *      case object Red extends ColorTrait
   *      case object Green extends ColorTrait
   *      case object Blue extends ColorTrait
   *
   *  then the following test will pass:
   *
   *      sealedOf[ColorTrait] == Set[ColorTrait](Red, Green, Blue)
   */
  def sealedOf[A]: Set[A] = macro MacroImp.sealedOf[A]

  /** Looks up a sub-object of a sealed trait or sealed abstract class.
   *  Uses the `toString` representation as the key and walks all elements
   *  of the sealed trait.
   */
  def findSealedOf[A](name: String): Option[A] = macro MacroImp.findSealedOf[A]

  /** Returns the name of an expression.
   *  
   *  Example:
   *  
   *      val red = (0xff, 0, 0)
   *      nameOf(red) == "red"
   */
  def nameOf(x: Any): String = macro MacroImp.nameOf

  /** Returns the field names of a case class.
   *  
   *  Example:
   *  
   *      case class RGB(red: Int, green: Int, blue: Int)
   *      fieldsOf[RGB] == List("red", "green", "blue")
   */
  def fieldsOf[A]: List[String] = macro MacroImp.fieldsOf[A]

  /** Returns descriptions of the companion's methods that return the type,
   *  each with its name and first parameter list.
   */
  def constructorsOf[A]: List[String] = macro MacroImp.constructorsOf[A]

  /** Splits a string and parses its parts.
   *  
   *  Example:
   *  
   *      split[Int]("1 2 3") == Vector(1, 2, 3)
   */
  def split[A](str: String): Vector[A] = macro MacroImp.split[A]

  /** Parses a string with the implicitly generated MacroParsable. */
  def parse[A](str: String)(implicit p: MacroParsable[A]): Option[A] = p.get(str)

  /** Calls a companion constructor of A whose arguments are looked up by
      parameter name with `getString` and parsed; constructors with more
      parameters are tried first.
   */
  def parseLookup[A](getString: String ⇒ Option[String])(implicit p: StringMapParser[A]): Option[A] =
    p get getString

  /** Key Value thunk. Returns key-value pairs where the keys are taken from the
   *  expression strings and the values are the expression results.
   */
  def kv[A](xs: A*): List[(String, A)] = macro MacroImp.kv[A]

  /** Like kv, but returns a string, handy for logging. */
  def kson(xs: Any*): String = macro MacroImp.kson

  /** Same as kson, but with highlighting of keys and values.
   *  Useful for logging to a console.
   */
  def ksonColor(xs: Any*): String = macro MacroImp.ksonColor

  /** Prints the result of ksonColor and adds a new line at the end.
   *  
   *  Example:
   *  
   *      val i = 42; val d = 0.58
   *      pp(i, d)
   */
  def pp(xs: Any*): Unit = macro MacroImp.pp

  /** Log method. Like pp but logs through the implicit LogLevel rather
   *  than printing to StdOut, so an implicit LogLevel must be in scope.
   */
  def log(xs: Any*): Unit = macro MacroImp.log

  /** Presents the desugared code of an expression as given by `show`. */
  def desugar(a: Any): String = macro MacroImp.desugar
}

/** Logging entry point; `Log(x)` expands like `Macro.log(x)`. */
object Log {
  /** Log method. Like pp but logs through the implicit LogLevel rather
   *  than printing to StdOut, so an implicit LogLevel must be in scope.
   */
  def apply(xs: Any*): Unit = macro MacroImp.log
}

trait MacroParsable[A] {
  def get(str: String): Option[A]
  def apply(str: String): A = get(str).get // or throw...
}
object MacroParsable {
  implicit def make[A]: MacroParsable[A] = macro MacroImp.makeParsable[A]
}
trait StringMapParser[T] {
  def get(getString: String ⇒ Option[String]): Option[T]
}
object StringMapParser {
  implicit def make[A]: StringMapParser[A] = macro MacroImp.makeStringMapParser[A]
}

class MacroImp(val c: scala.reflect.macros.blackbox.Context) {
  import c.universe._

  /**
   * The _root_ prefix keeps user definitions named cc from shadowing the package in expanded code.
   */
  private val drx = q"_root_.cc.drx"

  // returns the desugared expression as a String
  def desugar(a: c.Expr[Any]): c.Expr[String] = c.Expr[String](lit(show(a.tree)))

  // thunk the expressions and return a list of tuples
  def kv[A](xs: c.Expr[A]*): c.Expr[List[(String, A)]] = {
    val trees = for { x <- xs } yield {
      val key = keyOf(x)
      q"($key, $x)"
    }
    val r = q"_root_.scala.collection.immutable.List(..$trees)"
    c.Expr(r)
  }

  // maps the key-value pairs with the named Format method and joins them
  private def kvFormat(formatMethodName: String)(xs: Seq[c.Expr[Any]]): c.Expr[String] = {
    val kvTree = kv(xs: _*).tree
    val f = Select(q"$drx.Format", TermName(formatMethodName))
    // Each (key, value) pair is formatted by the named Format method, and the results are joined
    // with single spaces.
    c.Expr[String](q"""$kvTree.map{$f}.mkString(" ")""")
  }

  def kson(xs: c.Expr[Any]*): c.Expr[String] = kvFormat("kv")(xs)

  def ksonColor(xs: c.Expr[Any]*): c.Expr[String] = kvFormat("kvColor")(xs)

  def pp(xs: c.Expr[Any]*): c.Expr[Unit] = {
    val line = ksonColor(xs: _*)
    c.Expr[Unit](q"_root_.scala.Console.println($line)")
  }

  private def kvExplicit(k: String, v: Tree): c.Expr[String] =
    c.Expr[String](q"$drx.Format.kvColor(($k, $v))")

  def log(xs: c.Expr[Any]*): c.Expr[Unit] = {
    val (path, line) = srcAtCompile

    val values = kv(xs: _*)
    // Building the list inside the skip check means the logged expressions are never evaluated
    // when the level skips.
    c.Expr[Unit](q"""
      if(!implicitly[$drx.LogLevel].skip) {
        implicitly[$drx.LogLevel].log($values, $drx.File.Loc($drx.File($path), $line))
      }
    """)
  }

  /** The macro call's source path, relative to the working directory, and line. */
  private def srcAtCompile: (String, Int) = {
    val p = c.macroApplication.pos
    val path = p.source.file.path
    val base = Paths.get(".").toAbsolutePath.normalize.toString
    // URI.relativize returns the file URI unchanged when the file is not under the compiler's
    // working directory, so the path then stays absolute.
    val relativePath = new java.io.File(base).toURI.relativize(new java.io.File(path).toURI).getPath
    (relativePath, p.line)
  }

  def src: c.Expr[(String, Int)] = {
    val (path, line) = srcAtCompile
    c.Expr[(String, Int)](q"($path, $line)")
  }

  private def listSealedOf[A: c.WeakTypeTag]: Either[String, List[Ident]] = {
    val symA = weakTypeOf[A].typeSymbol
    val isSealed = symA.isClass && symA.asClass.isSealed
    if(!isSealed)
      Left("Can only enumerate values of a sealed trait.")
    else {
      val children = symA.asClass.knownDirectSubclasses.toList
      if(children.isEmpty)
        Left("No knownDirectSubclasses " + symA.toString)
      else {
        // Only module classes, that is objects, are kept. Class subclasses and nested sealed
        // traits are dropped without recursion.
        val modChildren = children filter (_.isModuleClass)
        if(modChildren.isEmpty)
          Left("No case objects found in " + symA.toString)
        else
          Right(for(child <- modChildren) yield
            Ident(child.asClass.module))
      }
    }
  }
  def findSealedOf[A: c.WeakTypeTag](name: c.Expr[String]): c.Expr[Option[A]] =
    // Matching is on toString, so an object that overrides toString is found by that text.
    c.Expr[Option[A]](q"${sealedTreeOf[A]}.find(_.toString == $name)")

  /**
   * This is true only for a sealed type with at least one direct object child.
   */
  private def isSealed[A: c.WeakTypeTag]: Boolean = listSealedOf[A].isRight

  private def sealedTreeOf[A: c.WeakTypeTag]: Tree = listSealedOf[A] match {
    // A Left becomes a compile error at the macro call site.
    case Left(msg) => c.abort(c.enclosingPosition, msg)
    case Right(ls) => q"_root_.scala.collection.immutable.Set(..$ls)"
  }

  def sealedOf[A: c.WeakTypeTag]: c.Expr[Set[A]] = c.Expr[Set[A]](sealedTreeOf[A])

  // used by the other macros
  private def keyOf(x: c.Expr[Any]) =
    // The tree is reversed, trailing '$' characters are dropped, and the text after the last '.'
    // is kept. For example, "Test.this.red" gives "red".
    show(x.tree).reverse.dropWhile(_ == '$').takeWhile(_ != '.').reverse
  // Literal from value -- lit(3) == Literal(Constant(3))
  private def lit[A](v: A) = Literal(Constant(v))

  def nameOf(x: c.Expr[Any]): c.Expr[String] = c.Expr(q"${keyOf(x)}")

  private def listOf[A](vs: Iterable[A]): c.Expr[List[A]] = {
    val vls = vs map {v => lit(v)} toList;
    c.Expr[List[A]](q"_root_.scala.collection.immutable.List(..$vls)")
  }

  private def methodToKson(method: MethodSymbol): String = {
    val label: String = method.asTerm.name.toString
    method.paramLists match {
      case Nil => label
      case List(Nil) => s"$label()"
      // The name is padded to 10 characters and each parameter to 30, which keeps the listed
      // constructors in columns.
      case ps :: _ => f"${label}%-10s" + (ps map { p =>
        // Type names lose their "cc.drx." prefix for shorter output.
        val param = p.asTerm.name.decodedName.toString + ":" + p.typeSignature.toString.replace("cc.drx.", "")
        f"$param%-30s"
      } mkString " ")
    }
  }

  private def constructorMethodsOf(tpe: Type): Iterable[MethodSymbol] = {
    val ts = tpe.typeSymbol
    tpe.companion.decls collect {
      // Symbols are compared without type arguments, so any companion method returning some
      // instance of the type counts, including apply.
      case m: MethodSymbol if m.returnType.typeSymbol == ts => m
    }
  }

  def constructorsOf[A: c.WeakTypeTag]: c.Expr[List[String]] = listOf(constructorMethodsOf(weakTypeOf[A]) map {methodToKson})

  def makeStringMapParser[A: c.WeakTypeTag]: c.Expr[StringMapParser[A]] = {
    val tpe = weakTypeOf[A]
    val companion = tpe.typeSymbol.companion

    def aName(a: Annotation) = a.tree.tpe.typeSymbol.name.toString
    def pName(p: Symbol) = p.asTerm.name.decodedName.toString
    def isDeprecated(c: MethodSymbol) =
      // Annotations are matched by simple name only.
      c.annotations.exists(aName(_) == "deprecated")

    val findParse = {
      def funcWrap(name: String, inner: Tree) =
        // The lambda parameter gets the constructor parameter's name, so the bare Ident built in
        // parseTree binds to it.
        Function(List(ValDef(Modifiers(Flag.PARAM), TermName(name), TypeTree(), EmptyTree)), inner)

      def parseWrap(param: Symbol, inner: Tree) = {
        val t = param.typeSignature
        val n = pName(param)
        // getString is not hygienic here. It resolves to the parameter of the generated get
        // method.
        val tree = q"getString($n).flatMap($drx.Parse.get[$t])"
        q"$tree.flatMap(${funcWrap(n, inner)})"
      }

      def parseTree(m: MethodSymbol, ps: List[Symbol]) = {
        val someConstructor = {
          val pTerms = ps map {p => Ident(TermName(pName(p)))}
          val construct = q"$companion.$m(..$pTerms)"
          q"Some($construct)"
        }
        // Folding wraps each parameter around the previous tree, so the last parameter becomes the
        // outermost lookup. Any name that is missing or fails to parse makes the whole chain None
        // for this constructor.
        ps.foldLeft(someConstructor)((tree, p) => parseWrap(p, tree))
      }

      val ms = constructorMethodsOf(tpe) filter (m => !isDeprecated(m))
      // Only parameter lists with at least one parameter take part. Empty lists are skipped.
      val nps = for { m <- ms; ps <- m.paramLists; if ps.size > 0 } yield (m, ps)
      // Sorting by parameter count, largest first, makes the orElse chain try the constructor with
      // the most parameters first. Option.orElse takes its argument by name, so a later
      // constructor is only tried when the earlier ones gave None.
      val parsers = nps.toList.sortBy(_._2.size).reverse map (parseTree _).tupled
      val tree = parsers.head
      q"List(..$parsers).reduce(_ orElse _)"
    }

    c.Expr[StringMapParser[A]](q"""
      new $drx.StringMapParser[$tpe] {
        def get(getString: String ⇒ Option[String]): Option[$tpe] = $findParse
      }
    """)
  }

  def fieldsOf[A: c.WeakTypeTag]: c.Expr[List[String]] = {
    val tpe = weakTypeOf[A]
    val fields = tpe.decls.collectFirst {
      case m: MethodSymbol if m.isPrimaryConstructor => m
    }.get.paramLists.head
    listOf(fields map {f => f.asTerm.name.decodedName.toString})
  }

  def split[A: c.WeakTypeTag](str: c.Expr[String]): c.Expr[Vector[A]] = {
    val tpe = weakTypeOf[A]
    c.Expr[Vector[A]](q"$drx.Parse.split[$tpe]($str)")
  }

  def makeParsable[A: c.WeakTypeTag]: c.Expr[MacroParsable[A]] = {
    val tpe = weakTypeOf[A]
    def isType(t: String) = tpe.typeSymbol.fullName == t
    def isColType(t: String) = isType("scala.collection.immutable." + t)
    def splitOf = q"$drx.Parse.split[${tpe.typeArgs.head}](str)"
    val tree =
      // Collection types are checked before the sealed case. Their element type comes from the
      // first type argument.
      if(isType("scala.Array")) q"Some($splitOf.toArray)"
      else if(isColType("List")) q"Some($splitOf.toList)"
      else if(isColType("Set")) q"Some($splitOf.toSet)"
      else if(isColType("Vector")) q"Some($splitOf.toVector)"
      else if(isSealed[A]) q"${sealedTreeOf[A]}.find(_.toString == str)"
      else q"$drx.Parse.get[$tpe](str)"

    c.Expr[MacroParsable[A]](q"""
      new $drx.MacroParsable[$tpe] {
        def get(str: String): Option[$tpe] = $tree
      }
    """)
  }
}
