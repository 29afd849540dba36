#!/bin/bash
# Builds example/build/exercise/zad1-tests.jar: the tests in example/grading, compiled against
# target/fepa-client.jar and the exercise's sources, with gradingMatrix.csv beside them. The
# exercise's own classes are left out of the jar, because the grading looks in the tests jar
# before the student's compiled classes.
set -euo pipefail
cd "$(dirname "$0")"
classes=$(mktemp -d)
trap 'rm -rf "$classes"' EXIT
javac -encoding UTF-8 -implicit:none -d "$classes" -cp ../target/fepa-client.jar \
    -sourcepath build/exercise/zad1/src/main/java $(find grading -name '*.java')
cp grading/gradingMatrix.csv "$classes"
jar cf build/exercise/zad1-tests.jar -C "$classes" .
echo "Written example/build/exercise/zad1-tests.jar"
