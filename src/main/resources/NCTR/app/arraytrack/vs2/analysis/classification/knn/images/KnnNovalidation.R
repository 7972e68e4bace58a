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
# No validation: the training samples are predicted from themselves.
d <- readData(rows, cols); cl <- d[, 1]; x <- d[, -1, drop=FALSE]; nc <- max(cl)
set.seed(1)
p <- knnPredict(x, cl, x, optK, nc)
wr(matrix(p$pre, ncol=1))
wr(conf(cl, p$pre, nc))
wr(matrix(p$prob, ncol=1))
