// Stands in for the shrunk library type P1.n0_2: it is kotlinx.coroutines.Job.
package P1

typealias n0_2 = kotlinx.coroutines.Job
