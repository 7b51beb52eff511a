/*
 * Stand-in for a worker's "retry" result.
 */
package common

class RetryResult
