#!/bin/sh
# Stand-in for the phone's native root input helper (the program that owns the LANmote uinput
# keyboard and pointer devices). It speaks the same line protocol as HelperManager: one opcode line
# per request (0 hello, 1 key down, 2 key up, 3 button down, 4 button up, 5 move), then the index
# line, or a blank line and "dx dy" for a move; it answers "ok" to each and, instead of driving a
# device, appends what it would do to the record file.
# Usage: input-helper.sh <record file> <pointer device>
record=$1
pointer=$2
echo "started $pointer $$" >> "$record"
while read -r op; do
  case $op in
    0) echo "hello" >> "$record" ;;
    1) read -r i; echo "LANmote keydown $i" >> "$record" ;;
    2) read -r i; echo "LANmote keyup $i" >> "$record" ;;
    3) read -r i; echo "$pointer buttondown $i" >> "$record" ;;
    4) read -r i; echo "$pointer buttonup $i" >> "$record" ;;
    5) read -r blank; read -r dx dy; echo "$pointer move $dx $dy" >> "$record" ;;
    *) echo "unknown $op" >> "$record"; echo "error"; continue ;;
  esac
  echo "ok"
done
