#!/usr/bin/env bash
# Stand-in installer: compiles the p2 director stand-in (stubs/P2Director.java), puts it into an installation as
# its Equinox launcher jar and links the installation's JVM to this machine's java. Not part of the product.
set -euo pipefail
dir=${1:?usage: stubs/install-director.sh <installDir>}
here=$(cd "$(dirname "$0")" && pwd)
build=$(mktemp -d)
trap 'rm -rf "$build"' EXIT
javac -d "$build" "$here/P2Director.java"
mkdir -p "$dir/common/runtime/agent/plugins" "$dir/jvm/jvm/bin"
jar cfe "$dir/common/runtime/agent/plugins/org.eclipse.equinox.launcher_1.0.0.jar" P2Director -C "$build" .
ln -sf "$(command -v java)" "$dir/jvm/jvm/bin/java"
