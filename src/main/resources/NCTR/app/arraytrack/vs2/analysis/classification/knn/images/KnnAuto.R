# Reads training.txt (class id, then the values; tab separated, one sample a line) and
# writes result.txt for the classification tools. The variables used here (rows, cols, ...)
# are set by the lines written before this script.
if (file.exists("result.txt")) invisible(file.remove("result.txt"))
wr <- function(x) write.table(x, "result.txt", sep="\t", row.names=FALSE, col.names=FALSE, quote=FALSE, append=TRUE)
conf <- function(a, p, nc) {
  m <- matrix(0L, nc, nc)
  for (i in seq_along(a)) m[a[i], p[i]] <- m[a[i], p[i]] + 1L
  m
}
readData <- function(n, m) matrix(scan("training.txt", quiet=TRUE, nmax=n*m), nrow=n, ncol=m, byrow=TRUE)

library(class)
knnPredict <- function(train, cl, test, k, nc) {
  p <- knn(train, test, factor(cl, levels=1:nc), k=k, prob=TRUE)
  list(pre=as.integer(as.character(p)), prob=attr(p, "prob"))
}
knnLoo <- function(x, cl, k, nc) {
  p <- knn.cv(x, factor(cl, levels=1:nc), k=k, prob=TRUE)
  list(pre=as.integer(as.character(p)), prob=attr(p, "prob"))
}
fitting <- function(x, cl, k, nc) {
  f <- knnPredict(x, cl, x, k, nc)
  wr(matrix(f$pre, ncol=1))
  wr(matrix(f$prob, ncol=1))
}
# Leave-one-out cross validation of K = from..to; the K with the best accuracy (the smallest on
# ties) is written first, then its leave-one-out results and the fitting.
d <- readData(rows, cols); cl <- d[, 1]; x <- d[, -1, drop=FALSE]; nc <- max(cl)
best <- NULL; bestAcc <- -1; bestK <- from
for (k in from:to) {
  set.seed(1)
  r <- knnLoo(x, cl, k, nc)
  acc <- mean(r$pre == cl)
  if (acc > bestAcc) { bestAcc <- acc; best <- r; bestK <- k }
}
wr(bestK)
wr(matrix(best$pre, ncol=1))
wr(conf(cl, best$pre, nc))
wr(matrix(best$prob, ncol=1))
fitting(x, cl, bestK, nc)
