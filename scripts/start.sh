#!/usr/bin/env bash
# Builds the app, starts the server replacements of stubs/server and starts the app under
# Robolectric as Android does (CocktailApplication.onCreate, then the launcher activity). It prints
# the visible texts of the screen shown and writes a screenshot to target/screen.png.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
