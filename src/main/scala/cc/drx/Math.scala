/*
 * Fits curve models to data with Apache Commons Math least-squares fitters, one implicit Fitter
 * per model type. Each fit maps every element through f to an (x,y) pair and collects them as
 * equally weighted observed points. The prototype gives the polynomial order, or the starting
 * guess for the iterative fitters. Results come back as a new model built from the fitted
 * parameter array.
 */
package cc.drx

import  java.util.LinkedList

import  org.apache.commons.math3.analysis.ParametricUnivariateFunction
import  org.apache.commons.math3.analysis.function.{Logistic=>LogisticFunction}
import  org.apache.commons.math3.fitting.{PolynomialCurveFitter=>Polyfitter}
import  org.apache.commons.math3.fitting.SimpleCurveFitter
import  org.apache.commons.math3.fitting.WeightedObservedPoint

import  scala.math.{exp}

object Math {
  implicit object FitterPolynomial extends Fitter[Polynomial] {
    def fit[A](proto:Polynomial,
               ds:Traversable[A])(implicit
               f:A=>(Double,Double)):Polynomial = {
      // Every point gets weight 1.0, so all observations count equally in the least-squares sum.
      val wops = new LinkedList[WeightedObservedPoint]()

      ds map { d => (d,f(d)) } foreach { 
        case (d,(x,y)) => wops add new WeightedObservedPoint(1.0,x,y)
      }

      // Only proto.order is used; the fitted coefficient array becomes the new Polynomial.
      Polynomial(Polyfitter create proto.order fit wops)
    }
  }

  implicit object FitterLogistic extends Fitter[Logistic] {
    def fit[A](proto:Logistic,
               ds:Traversable[A])(implicit
               f:A=>(Double,Double)):Logistic = {
      val wops = new LinkedList[WeightedObservedPoint]()

      ds map { d => (d,f(d)) } foreach { 
        case (d,(x,y)) => wops add new WeightedObservedPoint(1.0,x,y)
      }

      // This order must match LogisticFunction.Parametric's parameter order, because the result is
      // read back by index in the same order.
      val init = Array(proto.k,proto.m,proto.b,proto.q,proto.a,proto.n)

      val res = SimpleCurveFitter.create(new LogisticFunction.Parametric, init) fit wops

      Logistic(res(0),res(1),res(2),res(3),res(4),res(5))
    }
  }

  implicit object FitterFirstOrderStep extends Fitter[FirstOrderStep] {
    override 
    def fit[A](proto:FirstOrderStep,
               ds:Traversable[A])(implicit
               f:A=>(Double,Double)):FirstOrderStep = {
      val wops = new LinkedList[WeightedObservedPoint]()

      ds map { d => (d,f(d)) } foreach { 
        case (d,(x,y)) => wops add new WeightedObservedPoint(1.0,x,y)
      }

      // Starting guess, indexed as Func reads ps: index 0 is a, index 1 is w.
      val init = Array[Double](proto.a,proto.w)
      val res  = SimpleCurveFitter.create(new Func, init) fit wops

      FirstOrderStep(res(0),res(1))
    }

    // a*(1 - exp(-w*x)) with parameters (a,w)
    class Func extends ParametricUnivariateFunction {
      def value(x:Double, ps:Double*) =
        // Starts at 0 when x=0 and rises toward a; for example, a=2, w=1, x=1 gives 2*(1-e^-1),
        // about 1.264.
        ps(0) * ( 1.0 - exp(-ps(1)*x) )
      def gradient(x:Double, ps:Double*) =
        // Partial derivatives with respect to a and then w, which the fitter uses as the Jacobian.
        Array[Double](1.0 - exp(-ps(1)*x),
              ps(0) *x * exp(-ps(1)*x))
    }
  }

  implicit object FitterExponential extends Fitter[Exponential] {
    def fit[A](proto:Exponential,
               ds:Traversable[A])(implicit
               f:A=>(Double,Double)):Exponential = {
      val wops = new LinkedList[WeightedObservedPoint]()

      ds map { d => (d,f(d)) } foreach { 
        case (d,(x,y)) => wops add new WeightedObservedPoint(1.0,x,y)
      }

      // The index order (b,a,k,t) must match Func's ps indices.
      val init = Array[Double](proto.b,proto.a,proto.k,proto.t)
      val res  = SimpleCurveFitter.create(new Func, init) fit wops

      Exponential(res(0),res(1),res(2),res(3))
    }

    // b + a*exp(k*(x-t)) with parameters (b,a,k,t)
    class Func extends ParametricUnivariateFunction {
      def value(x:Double, ps:Double*) = {
        ps(0) + ps(1)*exp( ps(2)*(x-ps(3)) )
      }
      def gradient(x:Double, ps:Double*) = {
        val (b,a,k,t) = (ps(0),ps(1),ps(2),ps(3))

        val qt = x-t
        val qe = exp(k*qt)

        // At x=t, qt=0 and qe=1, so the gradient is [1, 1, 0, -a*k].
        Array[Double](1.0,qe,a*qt*qe,-a*k*qe)
      }
    }
  }
}
