# Converts an Understand database into the JSON dependency matrix that the console reads
# (understand:convert-matrix, then core:convert-matrix).
# Usage: uperl convert-und-to-dsm.pl -db <udb> -outputFile <json> [-detail]
# A file depends on another when a reference located in it names an entity defined in the other;
# a cell counts those references per kind, and with -detail also lists them.
use strict;
use warnings;
use Understand;
use JSON::PP;

my ($dbPath, $outputFile, $detail);
while (@ARGV) {
    my $arg = shift @ARGV;
    if ($arg eq '-db') { $dbPath = shift @ARGV; }
    elsif ($arg eq '-outputFile') { $outputFile = shift @ARGV; }
    elsif ($arg eq '-detail') { $detail = 1; }
}
die "Usage: uperl convert-und-to-dsm.pl -db <udb> -outputFile <json> [-detail]\n"
    unless defined $dbPath && defined $outputFile;

my ($db, $status) = Understand::open($dbPath);
die "Error opening database '$dbPath': $status\n" if $status;

my @files = sort { name($a) cmp name($b) } $db->ents("file ~unknown ~unresolved");
my %index;
@index{ map { name($_) } @files } = (0 .. $#files);

my %cells;
for my $file (@files) {
    my $src = $index{ name($file) };
    for my $ref ($file->filerefs()) {
        my ($type) = split / /, $ref->kindname();
        next if $type eq 'Define' || $type eq 'Declare';
        my $ent = $ref->ent();
        my $defFile;
        my $defLine;
        if ($ent->kindname() =~ /File$/) {
            $defFile = $ent;
        } else {
            my $def = $ent->ref("definein");
            next unless $def;
            $defFile = $def->file();
            $defLine = $def->line();
        }
        my $dest = $index{ name($defFile) };
        next if !defined $dest || $dest == $src;
        my $cell = $cells{$src}{$dest} ||= { src => $src, dest => $dest, values => {} };
        $cell->{values}{$type}++;
        if ($detail) {
            my $scope = $ref->scope();
            push @{ $cell->{details} }, {
                type => $type,
                src  => { object => $scope->longname(), lineNumber => $ref->line() },
                dest => { object => $ent->longname(), defined $defLine ? (lineNumber => $defLine) : () },
            };
        }
    }
}
$db->close();

my @cells;
for my $src (sort { $a <=> $b } keys %cells) {
    push @cells, map { $cells{$src}{$_} } sort { $a <=> $b } keys %{ $cells{$src} };
}

open(my $out, '>:raw', $outputFile) or die "Cannot write '$outputFile': $!\n";
print $out JSON::PP->new->canonical->encode({ variables => [ map { name($_) } @files ], cells => \@cells });
close($out) or die "Cannot write '$outputFile': $!\n";

# File names relative to the project root, with '/' as the separator.
sub name {
    return $_[0]->relname() =~ s{\\}{/}gr;
}
