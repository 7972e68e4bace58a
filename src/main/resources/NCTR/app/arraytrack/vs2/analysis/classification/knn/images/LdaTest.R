# Prediction of the samples of test.txt (values only, rows x cols) with the model saved in
# ldaModel.RData: the class ids, one a line, into result.txt.
library(MASS)
if (file.exists("result.txt")) invisible(file.remove("result.txt"))
load("ldaModel.RData")
tst <- matrix(scan("test.txt", quiet=TRUE, nmax=rows*cols), nrow=rows, ncol=cols, byrow=TRUE)
pre <- as.integer(as.character(predict(fit, tst)$class))
write.table(matrix(pre, ncol=1), "result.txt", sep="\t", row.names=FALSE, col.names=FALSE, quote=FALSE)
