/*
 * Represents 2×2 and 3×3 double matrices stored as row vectors, with builders, string parsing,
 * arithmetic, inverse and transpose, plus eigen pairs and the matrix exponential for the 2×2 case.
 * The Matrix object holds the factories and identities. The nested companions turn a delimited
 * string of numbers into a matrix through the shared numbers splitter, and the implicit Parsable
 * objects expose those string constructors. Derived values such as det, inv, T and eigen are lazy,
 * computed once per instance on first use; matrix products reuse the right operand's cached
 * transpose.
 */
package cc.drx

import scala.math._

object Matrix{
    /**
     * Builds a symmetric matrix from its upper triangle by mirroring each off-diagonal entry, so
     * xy fills both row x column y and row y column x.
     */
    def symetric(xx:Double,xy:Double,xz:Double,yy:Double,yz:Double,zz:Double) = 
    Matrix3(Vec(xx,xy,xz),Vec(xy,yy,yz),Vec(xz,yz,zz))
    def symetric(xx:Double,xy:Double,yy:Double) = 
    Matrix2(Vec(xx,xy),Vec(xy,yy))
    def diag(x:Double,y:Double,z:Double) = 
    Matrix3(Vec(x,0,0),Vec(0,y,0),Vec(0,0,z))
    def diag(x:Double,y:Double) = 
    Matrix2(Vec(x,0),Vec(0,y))
    def apply(x:Vec,y:Vec,z:Vec): Matrix3 = Matrix3(x,y,z)
    def apply(x:Vec,y:Vec): Matrix2 = Matrix2(x,y)
    /**
     * Arguments are read row by row, so a, b, c form the first row.
     */
    def apply(a:Double,b:Double,c:Double,d:Double,e:Double,f:Double,g:Double,h:Double,i:Double): Matrix3 = Matrix3( Vec(a,b,c),Vec(d,e,f),Vec(g,h,i))  
    def apply(a:Double,b:Double,c:Double,d:Double): Matrix2 = Matrix2( Vec(a,b),  Vec(c,d)  )  
    val I3 = Matrix3(Vec(1,0,0),Vec(0,1,0),Vec(0,0,1))
    val I2 = Matrix2(Vec(1,0),Vec(0,1))
    /**
     * Trim runs first so leading blanks add no empty token; runs of whitespace, commas,
     * semicolons, underscores, tildes or colons all separate values, so "1 2; 3 4" yields four
     * numbers.
     */
    private def numbers(str:String) = str.trim.split("""[\s\,\;\_\~\:]+""").map{ case x => Parse[Double](x) }

    implicit object ParsableMatrix2 extends Parsable[Matrix2]{def apply(v:String) = Matrix2(v)}
    implicit object ParsableMatrix3 extends Parsable[Matrix3]{def apply(v:String) = Matrix3(v)}    

    case class Eigen(value:Double, vec:Vec)
    object Matrix2{
        def apply(str:String): Matrix2 = {
            val ns = numbers(str)
            // The count must match exactly, so a fifth number fails the assert instead of being
            // dropped.
            assert(ns.size == 4)
            Matrix2(Vec(ns(0),ns(1)), Vec(ns(2),ns(3)))
        }
    }
    object Matrix3{
        def apply(str:String): Matrix3 = {
            val ns = numbers(str)
            assert(ns.size == 9)
            Matrix3(Vec(ns(0),ns(1),ns(2)), Vec(ns(3),ns(4),ns(5)), Vec(ns(6),ns(7),ns(8)))
        }
    }
    case class Matrix2(x:Vec,y:Vec){
        /**
         * For rows (1,2) and (3,4) this gives 1*4 - 2*3 = -2.
         */
        lazy val det = x.x * y.y - x.y * y.x
        /**
         * Adjugate over det: for rows (1,2),(3,4) it is rows (4,-2),(-3,1) divided by -2, giving
         * (-2,1),(1.5,-0.5).
         */
        lazy val inv = Matrix2(
            Vec(y.y, -x.y),
            Vec(-y.x, x.x)
        ) / det
        lazy val T = Matrix2(
            Vec(x.x,y.x),
            Vec(x.y,y.y)
        )
        lazy val tr = x.x + y.y
        def isSymetric = x.y == y.x
        /**
         * Returns an unnormalised pair of (value, vector) tuples, larger root first in the general
         * branch.
         */
        lazy val eigen = {
            val Vec(a,b,_) = x
            val Vec(c,d,_) = y
            /*
            nonsymetricMatrix
            | a  b |
            | c  d |
            p(x) = (a-x)(d-x) - bc = x^2 - (a + d)*x + ad -bc

            */
            if(b == 0 && c == 0){
                if (abs(a) > abs(d)){
                    (Eigen(a,x),Eigen(d,y))
                } else {
                    (Eigen(a,x), Eigen(d,y))
                }
            }else{
                // Roots of x² - (a+d)x + ad - bc: q is the square root of the discriminant, and a
                // negative discriminant makes q NaN. For a=d=2, b=c=1: q=2, giving values 3 and 1
                // with vectors (2,2) and (-2,2).
                val amd = a-d
                val apd = a+d
                val q = sqrt(amd*amd + b*c * 4)
                val l1 = (apd + q)/2 
                val l2 = (apd - q)/2
                val c2 = c*2
                val (v1, v2) = (Vec(amd+q, c2), Vec(amd-q, c2))
                (Eigen(l1,v1), Eigen(l2,v2))
            }  
        }
        /**
         * Uses the absolute eigenvalues as the two radii and the first eigenvector's heading as
         * the rotation.
         */
        lazy val ellipse = Ellipse(Vec.zero,Vec(abs(eigen._1.value),abs(eigen._2.value)),eigen._1.vec.heading)
        lazy val exp = {
            val Vec(a,b,_) = x
            val Vec(c,d,_) = y
            /*
              nonsymetricMatrix.exp
              | a  b |
              | c  d |
            */
            if(c == 0.0){
                val ea = math.exp(a)
                if(a == d) {
                    Matrix(ea,ea*b,0.0,ea)
                } else {
                    val ed = math.exp(d)
                    val pb = b*(ea - ed) / (a - d)
                    Matrix(ea,pb,0.0,ed)
                }
            }else{
                // Applies exp(A) = e^p (cosh(del)·I + sinh(del)/del·(A - pI)), where p is the mean
                // of the diagonal and condition is the eigenvalue discriminant.
                val condition = ((a-d)*(a-d) + 4.0*b*c)
                val m = ((a - d))/2.0
                val p = ((a + d))/2.0
                val ep = math.exp(p)
                // A zero discriminant is the del→0 limit, where cosh is 1 and sinh(del)/del is 1.
                if(condition == 0.0){
                    Matrix(1.0+m,b,c,1.0-m)*ep
                }else{
                    if(condition > 0.0){
                        val del = (0.5*math.sqrt(condition))
                        val sd  = math.sinh(del)/del
                        val cd  = math.cosh(del)
                        Matrix(cd+m*sd, b*sd, c*sd, cd - m*sd)*ep
                    }else{
                        val del = (0.5*math.sqrt(math.abs(condition)))
                        val sd  = math.sin(del)/del
                        val cd  = math.cos(del)
                        Matrix(cd+m*sd, b*sd, c*sd, cd - m*sd)*ep
                    }
                }
            }
        }
        /**
         * pow(3) is this*this*this; n must be at least 1, because reduce on an empty Seq throws.
         */
        def pow(n:Int) =  Seq.fill(n)(this).reduce{_ * _}
        def unary_- = Matrix2(-x, -y)
        def *  (s:Double) = Matrix2(x * s, y *s)
        def /  (s:Double) = Matrix2(x / s, y /s)
        def -  (that:Matrix2) = Matrix2(x - that.x, y - that.y)
        def +  (that:Matrix2) = Matrix2(x + that.x, y + that.y)
        /**
         * Each entry multiplies a row of this with a row of that.T, which is a column of that.
         */
        def *  (that:Matrix2) = Matrix2(Vec(x * that.T.x, x * that.T.y), Vec(y * that.T.x, y * that.T.y))
        def *  (v:Vec): Vec = Vec(x * v, y * v)
        override def toString = s"Matrix2(${x.x}  ${x.y} ; ${y.x} ${y.y})"
        /**
         * Indices are 1-based (row, column); any other pair throws NotImplementedError.
         */
        def apply(i:Int,j:Int) = (i,j) match {
            case (1,1) => x.x
            case (1,2) => x.y
            case (2,1) => y.x
            case (2,2) => y.y
            case _ => ???
        }
    }
    case class Matrix3(x:Vec,y:Vec,z:Vec){
        /**
         * Cofactor expansion along row x; a, b and c are the signed cofactors of x.x, x.y and x.z.
         */
        lazy val det = {
            val a = y.y * z.z  - y.z * z.y
            val b = -(y.x*z.z - y.z * z.x)
            val c = y.x * z.y - y.y * z.x
            x.x * a + x.y * b + x.z * c
        }
        lazy val inv = {
            val a = y.y * z.z  - y.z * z.y
            val b = -(y.x*z.z - y.z * z.x)
            val c = y.x * z.y - y.y * z.x
            val det = x.x * a + x.y * b + x.z * c
            // d..i are the cofactors of rows y and z; placing each row's cofactors as a column
            // forms the adjugate.
            val d = -(x.y*z.z - x.z * z.y)
            val e = x.x*z.z - x.z * z.x
            val f = -(x.x*z.y - x.y * z.x)
            val g = x.y*y.z - x.z * y.y
            val h = -(x.x*y.z - x.z * y.x)
            val i = x.x*y.y - x.y * y.x
            Matrix3(
                Vec(a, d, g), 
                Vec(b, e, h),
                Vec(c, f, i)
            )/det
        }
        lazy val T = Matrix3(
            Vec(x.x,y.x,z.x),
            Vec(x.y,y.y,z.y),
            Vec(x.z,y.z,z.z)
        )
        lazy val exp:Matrix3 = ???
        lazy val tr = x.x + y.y + z.z
        def apply(i:Int,j:Int) = (i,j) match {
            case (1,1) => x.x
            case (1,2) => x.y
            case (1,3) => x.z
            case (2,1) => y.x
            case (2,2) => y.y
            case (2,3) => y.z
            case (3,1) => z.x
            case (3,2) => z.y
            case (3,3) => z.z
            case _ => ???
        }
        /**
         * Like the 2×2 case, n below 1 throws.
         */
        def pow(n:Int) =  Seq.fill(n)(this).reduce{_ * _}
        def unary_- = Matrix3(-x, -y, -z)
        def *  (s:Double) = Matrix3(x * s, y *s, z *s)
        def /  (s:Double) = Matrix3(x / s, y /s , z /s)
        def -  (that:Matrix3) = Matrix3(x - that.x, y - that.y, z - that.z)
        def +  (that:Matrix3) = Matrix3(x + that.x, y + that.y, z + that.z)
        def *  (that:Matrix3) = Matrix3(
            Vec(x * that.T.x, x * that.T.y, x * that.T.z), 
            Vec(y * that.T.x, y * that.T.y, y * that.T.z), 
            Vec(z * that.T.x, z * that.T.y, z * that.T.z))
        def *  (v:Vec): Vec = Vec(x * v, y * v, z * v)

        override def toString = s"Matrix3(${x.x} ${x.y} ${x.z} ; ${y.x} ${y.y} ${y.z} ; ${z.x} ${z.y} ${z.z})"
    }
}
